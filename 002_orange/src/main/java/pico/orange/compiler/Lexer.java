/*
 * Splits assembly source into tokens on demand: keywords, identifiers, decimal or 0x-prefixed hex
 * numbers, colons, EOF, and ERROR for anything else. Whitespace and ';' comments up to the end of
 * the line are skipped. nextToken consumes one token, and lookToken peeks ahead by saving and
 * restoring pos and line. Scanned text and numbers land in the shared fields stringValue and
 * intValue, which each new Token copies. Line counting is kept in step by getCh and ungetCh.
 */
package pico.orange.compiler;

import java.util.HashMap;
import java.util.Map;

public class Lexer {
	/**
	 * Keys are lowercase and lookup is exact, so "LDI" or "Ldi" is read as IDENT rather than as an
	 * instruction.
	 */
	private static Map<String, Token.TokenValue> KEYWORDS =
		new HashMap<String, Token.TokenValue>() {
			{
				put("org", Token.TokenValue.ORG);
				put("dn", Token.TokenValue.DN);
				put("ink", Token.TokenValue.INK);
				put("outn", Token.TokenValue.OUTN);
				put("abyz", Token.TokenValue.ABYZ);
				put("ay", Token.TokenValue.AY);
				put("st", Token.TokenValue.ST);
				put("ld", Token.TokenValue.LD);
				put("add", Token.TokenValue.ADD);
				put("sub", Token.TokenValue.SUB);
				put("ldi", Token.TokenValue.LDI);
				put("addi", Token.TokenValue.ADDI);
				put("ldyi", Token.TokenValue.LDYI);
				put("addyi", Token.TokenValue.ADDYI);
				put("cpi", Token.TokenValue.CPI);
				put("cpyi", Token.TokenValue.CPYI);
				put("scall", Token.TokenValue.SCALL);
				put("jmpf", Token.TokenValue.JMPF);
				put("call", Token.TokenValue.CALL);
				put("ret", Token.TokenValue.RET);
				put("pusha", Token.TokenValue.PUSHA);
				put("popa", Token.TokenValue.POPA);
				put("pushb", Token.TokenValue.PUSHB);
				put("popb", Token.TokenValue.POPB);
				put("pushy", Token.TokenValue.PUSHY);
				put("popy", Token.TokenValue.POPY);
				put("pushz", Token.TokenValue.PUSHZ);
				put("popz", Token.TokenValue.POPZ);
				put("ioctrl", Token.TokenValue.IOCTRL);
				put("out", Token.TokenValue.OUT);
				put("in", Token.TokenValue.IN);
			}
		};

	// Class members
	private String src;				// source
	/**
	 * Index of the next character getCh will return.
	 */
	private int pos;				// position of source
	private int srcSize;			// size of source
	/**
	 * Only identifier or keyword scans overwrite stringValue, and only number scans overwrite
	 * intValue. Other tokens therefore carry whatever value was left from earlier.
	 */
	private String stringValue;		// string value of token
	private int intValue;			// integer value of token
	/**
	 * Incremented by getCh on each '\n' and decremented by ungetCh when it steps back over one.
	 */
	private int line;				// line count

	public Lexer(String src) {
		this.src = src;
		this.srcSize = src.length();
		this.line = 1;
	}

	// get next token
	public Token nextToken() {
		Token.TokenValue tokenValue = nextTokenValue();
		return new Token(tokenValue, this.stringValue, this.intValue, this.line);
	}

	// トークンを読み飛ばさずにN個先のトークンを見る
	public Token lookToken(int n) {
		// n must be at least 1; with 0 the returned kind is null. Only pos and line are restored,
		// so stringValue and intValue keep the peeked token's values until the next identifier or
		// number is scanned.
		Token.TokenValue tokenValue = null;
		int pos = this.pos;
		int line = this.line;
		for(int i = 0; i < n; i++) {
			tokenValue = nextTokenValue();
		}
		Token token = new Token(tokenValue, this.stringValue, this.intValue, this.line);
		this.pos = pos;
		this.line = line;
		return token;
	}

	private Token.TokenValue nextTokenValue() {
		for(;;) {
			int c = getCh();
			// Skip whitespace code
			if (isWhitespace(c)) continue;

			// Keyword?
			if (isLetter(c)) {
				StringBuilder buf = new StringBuilder();
				while (isLetter(c) || isDigit(c)) {
					buf.append((char) c);
					c = getCh();
				}
				// When c is -1, getCh did not advance pos, so a character is pushed back only if
				// one was actually read.
				if (c != -1) ungetCh();
				this.stringValue = buf.toString();
				Token.TokenValue tokenValue = KEYWORDS.get(this.stringValue);
				if (tokenValue == null) tokenValue = Token.TokenValue.IDENT;
				return tokenValue;
			}

			// Number?
			if (isDigit(c)) {
				StringBuilder buf = new StringBuilder();
				// Hex number?
				if (c == '0') {
					c = getCh();
					// An x or X after a leading '0' switches to hex, so "0x1f" gives 31.
					if (c == 'x' || c == 'X') {
						c = getCh();
						while (isXdigit(c)) {
							buf.append((char) c);
							c = getCh();
						}
						if (c != -1) ungetCh();
						// A prefix without digits is an error token.
						return toLiteral(buf.toString(), 16);
					}
					// Otherwise the character after '0' is pushed back and the decimal scan
					// restarts from '0', so "012" reads as decimal 12.
					ungetCh();
					c = '0';
				}
				// Decimal number
				while (isDigit(c)) {
					buf.append((char) c);
					c = getCh();
				}
				if (c != -1) ungetCh();
				return toLiteral(buf.toString(), 10);
			}
			
			switch (c) {
			// Colon
			case ':':
				return Token.TokenValue.COLON;
			// Comment
			case ';':
				// The newline is consumed here, which counts the line, and the outer loop then
				// keeps scanning for a token.
				do {
					c = getCh();
				} while (c != '\n' && c != -1);
				break;
			// EOF
			case -1:	// EOF
				return Token.TokenValue.EOF;
			// Unrecognized symbol
			default:
				return Token.TokenValue.ERROR;
			}
		}
	}

	// 数字列を整数に変換する。数字が無いか int の範囲を超える場合はエラートークン
	private Token.TokenValue toLiteral(String digits, int radix) {
		try {
			// parseInt rejects an empty digit string or a value beyond int range, so "0x" or
			// "99999999999" becomes ERROR.
			this.intValue = Integer.parseInt(digits, radix);
		} catch (NumberFormatException e) {
			return Token.TokenValue.ERROR;
		}
		return Token.TokenValue.LITERAL;
	}

	// 文字コードを取り出してポインタを進める
	private int getCh() {
		int c;
		// At the end of input, pos is left unchanged and -1 is returned on every call.
		if (this.pos < this.srcSize) {
			c = this.src.charAt(this.pos);
			this.pos += 1;
		} else {
			c = -1;		// EOF
		}
		// カウント行更新
		if (c == '\n') this.line += 1;
		return c;
	}

	// 文字コードのポインタを1つ戻す
	private void ungetCh() {
		this.pos--;
		// Undoes the line count that getCh added when the pushed-back character is a newline.
		if (this.src.charAt(this.pos) == '\n') this.line--;
	}

	// 空白文字？
	private boolean isWhitespace(int c) {
		if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n')) {
			return false;
		}
		return true;
	}

	// アルファベット？
	private boolean isLetter(int c) {
		if ( (('A' <= c) && (c <= 'Z'))
			 || (('a' <= c) && (c <= 'z'))
			 || (c == '_') ) {
			return true;
		}
		return false;
	}

	// 数字？
	private boolean isDigit(int c) {
		if ( ('0' <= c) && (c <= '9') ) {
			return true;
		}
		return false;
	}

	// 16進数文字？
	private boolean isXdigit(int c) {
		if ( (('0' <= c) && (c <= '9'))
			 || (('a' <= c) && (c <= 'f'))
			 || (('A' <= c) && (c <= 'F')) ) {
			return true;
		}
		return false;
	}
}
