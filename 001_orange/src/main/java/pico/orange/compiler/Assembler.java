/*
 * Assembles source for a small machine in two passes and prints hex text to standard output, with
 * errors going to standard error. The first pass walks the token stream only to count how many hex
 * digits each instruction will emit, starting from the latest ORG value, and stores each "name:"
 * label at that count in labelTable. The second pass lexes the same source again and appends each
 * instruction's hex digits to a buffer, taking JMPF and CALL label operands from labelTable. It
 * prints the buffer as "E<address>:<digits>" when a new ORG starts a block and once more at the
 * end.
 */
package pico.orange.compiler;

import java.util.HashMap;
import java.util.Map;

import pico.orange.compiler.Token.TokenValue;

public class Assembler
{
	/**
	 * Maps a label name to the digit count reached when "name:" was seen; a repeated label keeps
	 * the later address because put overwrites.
	 */
	private Map<String, Integer> labelTable = new HashMap<String, Integer>();
	/**
	 * Set by error; once true no further block is printed, but the second pass keeps scanning so
	 * later errors are still reported.
	 */
	private boolean isError = false;
	
	/**
	 * アセンブルします
	 * @param	src	アセンブルするソースコードを指定します
	 */
	public void assemble(String src)
	{
		// ソースコードがまだ無い場合は何もしない
		if (src.equals(""))
			return;
		
		// 字句解析器を初期化する
		Lexer lexer = new Lexer(src);
		
		// 最初にラベルのアドレスを登録する
		Token token = lexer.nextToken();
		TokenValue tokenValue;
		// Counts hex digits, not bytes: each case adds what the second pass emits, e.g. LDI gives
		// "8" plus one operand digit, so 2.
		int pc = 0;
		// Each case leaves token holding the next unexamined token; operands are skipped by
		// default or, for a label operand, by the IDENT case, which finds no colon after it.
		while (true)
		{
			// トークン IDENT に対応して記号表に識別子を登録する
			tokenValue = token.getTokenValue();
			switch (tokenValue)
			{
			case ORG: // ORG e
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					// ORG resets the count, so labels after "org 0x10" are numbered from 0x10.
					pc = token.getIntValue();
					token = lexer.nextToken();
				}
				else
				{
					error(token, "ORG: オペランド不正");
					return;
				}
				break;
				
			case DN:
			case INK:
			case OUTN:
			case ABYZ:
			case AY:
			case ST:
			case LD:
			case ADD:
			case SUB:
				// One digit each: for DN it is the operand digit, for the rest the opcode digit;
				// the operand token fetched for DN falls to default next round.
				token = lexer.nextToken();
				pc += 1;
				break;
				
			case LDI:
			case ADDI:
			case LDYI:
			case ADDYI:
			case CPI:
			case CPYI:
			case SCALL:
				token = lexer.nextToken();
				pc += 2;
				break;
				
			case JMPF:
				token = lexer.nextToken();
				pc += 3;
				break;
				
			// CALL emits "F60" plus two address digits, hence 5.
			case CALL:
				token = lexer.nextToken();
				pc += 5;
				break;
				
			// Each of these emits one fixed three-digit code such as "F61".
			case RET:
			case PUSHA:
			case POPA:
			case PUSHB:
			case POPB:
			case PUSHY:
			case POPY:
			case PUSHZ:
			case POPZ:
			case IOCTRL:
			case OUT:
			case IN:
				token = lexer.nextToken();
				pc += 3;
				break;
				
			case IDENT:
				String key = token.getStringValue();
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				// Only "name:" defines a label; a bare name here is a jump or call operand.
				if (tokenValue == TokenValue.COLON)
				{
					labelTable.put(key, pc);
					token = lexer.nextToken();
				}
				// Otherwise token already holds the word after the identifier, which the next
				// round counts.
				break;
				
			default:
				token = lexer.nextToken();
				break;
			}
			
			// EOFに達したら終了する
			if (tokenValue == TokenValue.EOF)
				break;
		}
		
		// アセンブルを行う
		// 字句解析器を再初期化する
		lexer = new Lexer(src);
		pc = 0;
		// Address of the block being built, printed when the next ORG closes it.
		int lastPc = 0;
		boolean isOrg = false;
		StringBuilder buf = new StringBuilder();
		while (true)
		{
			token = lexer.nextToken();
			
			tokenValue = token.getTokenValue();
			switch (tokenValue)
			{
			case ORG: // ORG e
				token = lexer.nextToken();
				// The operand kind is not checked here because the first pass already returned on
				// a non-literal ORG operand.
				pc = token.getIntValue();
				
				// 次の ORG に達したら、それまでの文字列を表示する
				// ただし、最初のORGは除く
				if (isOrg && !isError)
				{
					String s = String.format("E%02X:%s", lastPc, buf.toString());
					System.out.println(s);
					buf = new StringBuilder();
				}
				lastPc = pc;
				isOrg = true;
				break;
				
			case DN: // DN k
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					// & 0xf keeps only the low digit, so "dn 0x1A" emits "A".
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "DN: オペランド不正");
				}
				break;
				
			case INK:
				buf.append('0');
				break;
				
			case OUTN:
				buf.append('1');
				break;
				
			case ABYZ:
				buf.append('2');
				break;
				
			case AY:
				buf.append('3');
				break;
				
			case ST:
				buf.append('4');
				break;
				
			case LD:
				buf.append('5');
				break;
				
			case ADD:
				buf.append('6');
				break;
				
			case SUB:
				buf.append('7');
				break;
				
			case LDI:
				buf.append('8');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "LDI: オペランド不正");
				}
				break;
				
			case ADDI:
				buf.append('9');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "ADDI: オペランド不正");
				}
				break;
				
			case LDYI:
				buf.append('A');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "LDYI: オペランド不正");
				}
				break;
				
			case ADDYI:
				buf.append('B');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "ADDYI: オペランド不正");
				}
				break;
				
			case CPI:
				buf.append('C');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "CPI: オペランド不正");
				}
				break;
				
			case CPYI:
				buf.append('D');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "CPYI: オペランド不正");
				}
				break;
				
			case SCALL:
				buf.append('E');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%X", token.getIntValue() & 0xf));
				}
				else
				{
					error(token, "SCALL: オペランド不正");
				}
				break;
				
			case JMPF:
				buf.append('F');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					// Two digits: & 0xff turns 0x123 into "23".
					buf.append(String.format("%02X", token.getIntValue() & 0xff));
				}
				else if (tokenValue == TokenValue.IDENT)
				{
					String key = token.getStringValue();
					// Labels come from the first pass, so a jump to a label defined further down
					// still resolves.
					Integer v = labelTable.get(key);
					if (v == null)
					{
						error(token, "JMPF: ラベルが見つからない");
					}
					else
					{
						buf.append(String.format("%02X", v.intValue() & 0xff));
					}
				}
				else
				{
					error(token, "JMPF: オペランド不正");
				}
				break;
				
			case CALL:
				// "F60" then the two-digit target.
				buf.append("F60");
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == TokenValue.LITERAL)
				{
					buf.append(String.format("%02X", token.getIntValue() & 0xff));
				}
				else if (tokenValue == TokenValue.IDENT)
				{
					String key = token.getStringValue();
					Integer v = labelTable.get(key);
					if (v == null)
					{
						error(token, "CALL: ラベルが見つからない");
					}
					else
					{
						buf.append(String.format("%02X", v.intValue() & 0xff));
					}
				}
				else
				{
					error(token, "CALL: Illegal operand\n");
				}
				break;
				
			case RET:
				buf.append("F61");
				break;
				
			case PUSHA:
				buf.append("F62");
				break;
				
			case POPA:
				buf.append("F63");
				break;
				
			case PUSHB:
				buf.append("F64");
				break;
				
			case POPB:
				buf.append("F65");
				break;
			
			case PUSHY:
				buf.append("F66");
				break;
				
			case POPY:
				buf.append("F67");
				break;
				
			case PUSHZ:
				buf.append("F68");
				break;
				
			case POPZ:
				buf.append("F69");
				break;
				
			case IOCTRL:
				buf.append("F70");
				break;
				
			case OUT:
				buf.append("F71");
				break;
				
			case IN:
				buf.append("F72");
				break;

			// ERROR tokens, colons and defining labels emit nothing here, and ERROR tokens produce
			// no message.
			default:
				break;
			}
			
			// EOFに達したら終了する
			if (tokenValue == TokenValue.EOF)
				break;
		}
		
		// エラーがあった場合は、最後の文字列は表示しない
		if (isError)
			return;
		
		// 文字列を合成する
		String s = buf.toString();
		if (!s.equals(""))
		{
			// pc still holds the last ORG operand, as this pass never advances it, or 0 if there
			// was none; e.g. "org 0x10 / ldi 5 / loop: jmpf loop" prints "E10:85F12".
			s = String.format("E%02X:%s", pc, s);
			System.out.println(s);
		}
	}
	
	/**
	 * エラーメッセージを出力します
	 * @param	token	エラーを発生した token
	 * @param	message	メッセージ
	 */
	void error(Token token, String message)
	{
		// Prints e.g. "LINE = 007: ..." using the line the lexer had reached when it returned the
		// token.
		String s = String.format("LINE = %03d: %s", token.getLine(), message);
		System.err.println(s);
		isError = true;
	}
}
