/*
 * Turns source text into Tokens one at a time, keeping a read position and a line count.
 * nextTokenValue skips whitespace and ';' comments, then reads a name (a keyword from KEYWORDS,
 * else IDENT), a decimal or 0x-hex number (LITERAL), a colon, end of input (EOF), or anything else
 * (ERROR), leaving the text or number in stringValue or intValue. nextToken wraps that kind with
 * the current line, and lookToken scans ahead then restores position and line.
 */
package pico.orange.compiler;

import java.util.HashMap;
import java.util.Map;

import pico.orange.compiler.Token.TokenValue;

/**
 * 字句解析器です
 * @see	Token
 */
@SuppressWarnings("serial")
public class Lexer
{
	/**
	 * Keys are lowercase and lookup is exact, so "LDI" lexes as IDENT.
	 */
	private static Map<String, TokenValue> KEYWORDS = new HashMap<String, TokenValue>()
	{
		{
			put("org",		TokenValue.ORG);
			put("dn",		TokenValue.DN);
			put("ink",		TokenValue.INK);
			put("outn",		TokenValue.OUTN);
			put("abyz",		TokenValue.ABYZ);
			put("ay",		TokenValue.AY);
			put("st",		TokenValue.ST);
			put("ld",		TokenValue.LD);
			put("add",		TokenValue.ADD);
			put("sub",		TokenValue.SUB);
			put("ldi",		TokenValue.LDI);
			put("addi",		TokenValue.ADDI);
			put("ldyi",		TokenValue.LDYI);
			put("addyi",	TokenValue.ADDYI);
			put("cpi",		TokenValue.CPI);
			put("cpyi",		TokenValue.CPYI);
			put("scall",	TokenValue.SCALL);
			put("jmpf",		TokenValue.JMPF);
			put("call",		TokenValue.CALL);
			put("ret",		TokenValue.RET);
			put("pusha",	TokenValue.PUSHA);
			put("popa",		TokenValue.POPA);
			put("pushb",	TokenValue.PUSHB);
			put("popb",		TokenValue.POPB);
			put("pushy",	TokenValue.PUSHY);
			put("popy",		TokenValue.POPY);
			put("pushz",	TokenValue.PUSHZ);
			put("popz",		TokenValue.POPZ);
			put("ioctrl",	TokenValue.IOCTRL);
			put("out",		TokenValue.OUT);
			put("in",		TokenValue.IN);
		}
	};
	
	private String src;	// ソースコード
	private int pos;	// ソースコードの現在位置
	private int srcSize;	// ソースコードのサイズ
	/**
	 * Holds the last name read; a Token of another kind carries whatever was left here.
	 */
	private String stringValue;		// 構文解析の結果を格納する
	/**
	 * Holds the last number read and, like stringValue, is not cleared for other token kinds.
	 */
	private int intValue;					// 構文解析の結果を格納する
	/**
	 * Starts at 1, raised by getCh on each newline and lowered when ungetCh steps back over one.
	 */
	private int line;				// 構文解析を行っている行番号
	
	/**
	 * 字句解析器を作成します
	 * @param	src	解析するソースコード
	 */
	public Lexer(String src)
	{
		this.src = src;
		srcSize = src.length();
		line =1;
	}

	/**
	 * 次のトークンを返します。
	 * @return	次のトークン
	 */
	public Token nextToken()
	{
		TokenValue tokenValue = nextTokenValue();
		return new Token(tokenValue, stringValue, intValue, line);
	}
	
	/**
	 * 前向きにみて、トークンを返します。
	 * 構文解析の位置は変更されません
	 * @param n	次のトークンがn=1、そのさらにn=2、また次がn=3...
	 * @return トークン
	 */
	public Token lookToken(int n)
	{
		TokenValue tokenValue = null;
		// Locals save the position so the scan can be undone; stringValue and intValue are left as
		// the lookahead set them, and n of 0 gives a null kind.
		int pos = this.pos;
		int line = this.line;
		for (int i = 0; i < n; ++i)
		{
			tokenValue = nextTokenValue();
		}
		// this.line here is the line after the n-th token, captured before being restored.
		Token token = new Token(tokenValue, stringValue, intValue, this.line);
		this.pos = pos;
		this.line = line;
		return token;
	}
	
	/**
	 * 次のトークン値を返します。
	 * @return	次のトークン値
	 */
	private TokenValue nextTokenValue()
	{
		for (;;)
		{
			// 最初のホワイトスペースは無視する
			int c = getCh();
			if (isWhitespace(c))
			{
				continue;
			}
			
			// 最初の文字が文字の場合
			else if (isLetter(c))
			{
				// 識別子・キーワードを読み込む
				StringBuilder buf = new StringBuilder();
				while (isLetter(c) || isDigit(c))
				{
					buf.append((char)c);
					c = getCh();
				}
				// At end of input getCh did not advance pos, so ungetting would step back over the
				// last real character.
				if (c != -1)
					ungetCh();
				
				// 識別子の値を取得する
				stringValue = buf.toString();
				
				// キーワードの場合は、その対応値を作成する
				TokenValue tokenValue = Lexer.KEYWORDS.get(stringValue);
				if (tokenValue == null)
				{
					tokenValue = TokenValue.IDENT;
				}
				return tokenValue;
			}
			
			// 最初の文字が数字の場合
			else if (isDigit(c))
			{
				StringBuilder buf = new StringBuilder();
				if (c == '0')
				{
					c = getCh();
					if (c == 'x' || c == 'X') // 0x で始まる場合は16進数
					{
						for (c = getCh(); isXdigit(c); c = getCh())
						{
							buf.append((char)c);
						}
						if (c != -1)
							ungetCh();
						// E.g. "0x1f" gives 31.
						intValue = Integer.parseInt(buf.toString(), 16);
						return TokenValue.LITERAL;
					}
					else
					{
						if (c != -1)
							ungetCh();
						// Puts the zero back in c so the decimal loop reads "012" as 12.
						c = '0';
					}
				}
				
				// 10進数を読み込む
				for (; isDigit(c); c = getCh())
				{
					buf.append((char)c);
				}
				if (c != -1)
					ungetCh();
				intValue = Integer.parseInt(buf.toString(), 10);
				return TokenValue.LITERAL;
			}
			
			switch (c)
			{
			case -1:
				return TokenValue.EOF;
				
			case ':':
				return TokenValue.COLON;
				
			// コメントは読み飛ばす
			case ';':
				// The newline ends the comment and is consumed, and getCh counts it.
				do {
					c = getCh();
				} while (c != '\n' && c != -1);
				continue;
			
			default:
				// Any other character, including '-' and non-ASCII letters, gives ERROR.
				return TokenValue.ERROR;
			}
		}
	}
	
	private int getCh()
	{
		// Returns -1 at the end without moving pos past srcSize.
		int c = (pos < srcSize) ? src.charAt(pos++) : -1;
		if (c == '\n')
			line++;
		return c;
	}
	
	private void ungetCh()
	{
		--pos;
		// Keeps line in step when a newline is pushed back.
		if (src.charAt(pos) == '\n')
			--line;
	}
	
	/**
	 * ホワイトスペースかを判定します
	 * @param c	対象文字
	 * @return	ホワイトスペースの場合は true
	 */
	private boolean isWhitespace(int c)
	{
		return ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'));
	}
	
	/**
	 * 文字かを判定します
	 * @param c	対象文字
	 * @return	文字の場合は true
	 */
	private boolean isLetter(int c)
	{
		return (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
				|| c == '_');
	}
	
	/**
	 * 数字かを判定します
	 * @param c	対象文字
	 * @return	数字の場合は true
	 */
	private boolean isDigit(int c)
	{
		return ('0' <= c && c <= '9');
	}
	
	/**
	 * 16進数の数字かを判定します
	 * @param c	対象文字
	 * @return	16進数の数字の場合は true
	 */
	private boolean isXdigit(int c)
	{
		return (('0' <= c && c <= '9') || ('a' <= c && c <= 'f')
				|| ('A' <= c && c <= 'F'));
	}
}
