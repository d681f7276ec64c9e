/*
 * Translates assembly text into hexadecimal digits, one digit per nibble of program memory, and
 * prints them to standard output as records of the form E<two hex address digits>:<digits>.
 * assemble makes two passes, each with a fresh Lexer over the same source. The first pass only
 * counts the nibbles each instruction occupies, so it can record each label's address in
 * labelTable. The second pass emits the digits and resolves the label operands of JMPF and CALL
 * from that table. Problems go through error, which prints to standard error and sets isError;
 * once isError is set, no further records are printed.
 */
package pico.orange.compiler;

import java.util.HashMap;
import java.util.Map;

public class Assembler {

	public Assembler() {
	}
	
	/**
	 * Maps a label name to its nibble address as counted in the first pass. A repeated label keeps
	 * the address of its last definition, and entries stay in the map across calls to assemble on
	 * the same instance.
	 */
	private Map<String, Integer> labelTable = new HashMap<String, Integer>();
	/**
	 * Once error sets this, it stays true for the life of the instance and suppresses both the
	 * flush at ORG and the final record.
	 */
	private boolean isError = false;

	public void assemble(String src) {
		// An empty source prints nothing.
		if (src.equals("")) return;
		Lexer lexer = new Lexer(src);

		// ラベルテーブル作成
		int pc = 0;
		// Here pc counts nibbles, and each case adds the number of hex digits the second pass
		// emits for that instruction: LDI adds 2 (opcode plus immediate) and CALL adds 5 ("F60"
		// plus two address digits). Operand tokens are not consumed by the instruction cases; the
		// next iteration sees them and the default case skips them.
		Token token = lexer.nextToken();
		Token.TokenValue tokenValue;
		// The condition tests the kind of the token just handled, so the EOF token itself goes
		// once through the default case before the loop ends.
		do {
			tokenValue = token.getTokenValue();
			switch (tokenValue) {
			// ORG
			case ORG:
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				// ORG must be followed by a number, or the first pass stops and nothing at all is
				// printed.
				if (tokenValue == Token.TokenValue.LITERAL) {
					pc = token.getIntValue();
					token = lexer.nextToken();
				} else {
					error(token, "ORG: オペランド不正");
					return;
				}
				break;
			// DN
			case DN:
			// No operand命令
			case INK:
			case OUTN:
			case ABYZ:
			case AY:
			case ST:
			case LD:
			case ADD:
			case SUB:
				token = lexer.nextToken();
				pc += 1;
				break;
			// Immediate命令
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
			// JMP命令
			case JMPF:
				token = lexer.nextToken();
				pc += 3;
				break;
			// CALL命令
			case CALL:
				token = lexer.nextToken();
				pc += 5;
				break;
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
			// ラベルの場合
			case IDENT:
				String key = token.getStringValue();
				// lookToken(1) inspects the token after the identifier without consuming it. A
				// name followed by ':' is therefore a label defined at the current pc, while a
				// name used as an operand, as after JMPF, is not. The colon then falls to the
				// default case.
				if (lexer.lookToken(1).getTokenValue() == Token.TokenValue.COLON) {
					// コロンならラベル登録
					labelTable.put(key, pc);
				}
				token = lexer.nextToken();
				break;

			default:
				token = lexer.nextToken();
				break;
			}
		} while (tokenValue != Token.TokenValue.EOF);

		// アセンブル
		lexer = new Lexer(src);
		// The second pass rereads from the start, and pc changes only at ORG, so it holds the
		// address where the current record begins.
		pc = 0;
		int lastPc = 0;
		// isOrg tells whether an ORG was already seen, so the first ORG starts a record without
		// printing an empty one.
		boolean isOrg = false;
		StringBuilder buf = new StringBuilder();
		do {
			token = lexer.nextToken();
			tokenValue = token.getTokenValue();
			switch (tokenValue) {
			// ORG
			case ORG:
				token = lexer.nextToken();
				// No literal check is made here, because the first pass already stops on an ORG
				// without a numeric operand.
				pc = token.getIntValue();
				// For example, "org 0x10 ldi 5 org 0x20 ink" prints "E10:85" at the second ORG,
				// and ink's "0" is printed at the end as "E20:0".
				if (isOrg && !isError) {
					String s = String.format("E%02X:%s", lastPc, buf.toString());
					System.out.println(s);
					buf = new StringBuilder();
				}
				lastPc = pc;
				isOrg = true;
				break;

			// DN
			case DN:
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					// Only the low 4 bits are kept, so "dn 0x1F" emits "F" and "dn 18" emits "2".
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "DN: オペランド不正");
				}
				break;

			// INK, OUTN, ABYZ, AY, ST, LD, ADD, SUB
			case INK:
				// These eight instructions are a single opcode digit 0 to 7 with no operand.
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
				
			// LDI
			case LDI:
				// Immediate instructions emit an opcode digit 8 to E followed by one operand digit
				// masked to 4 bits, so "ldi 0x1A" gives "8A".
				buf.append('8');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "LDI: オペランド不正");
				}
				break;

			// ADDI
			case ADDI:
				buf.append('9');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "ADDI: オペランド不正");
				}
				break;
				
			// LDYI
			case LDYI:
				buf.append('A');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "LDYI: オペランド不正");
				}
				break;
				
			// ADDYI
			case ADDYI:
				buf.append('B');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "ADDYI: オペランド不正");
				}
				break;
				
			// CPI
			case CPI:
				buf.append('C');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "CPI: オペランド不正");
				}
				break;
				
			// CPYI
			case CPYI:
				buf.append('D');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "CPYI: オペランド不正");
				}
				break;
				
			// SCALL
			case SCALL:
				buf.append('E');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%X", (token.getIntValue() & 0x0f)));
				} else {
					this.error(token, "SCALL: オペランド不正");
				}
				break;
				
			// JMPF
			case JMPF:
				// The address is masked to 8 bits and written as two digits, so a label at nibble
				// 0x23 gives "F23". A label defined after the jump still resolves, because the
				// first pass scanned the whole source.
				buf.append('F');
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%02X", (token.getIntValue() & 0xff)));
				} else if (tokenValue == Token.TokenValue.IDENT) {
					String key = token.getStringValue();
					Integer v = labelTable.get(key);
					if (v == null) {
						this.error(token, "JMPF: ラベルが見つからない");
					} else {
						buf.append(String.format("%02X", (v & 0xff)));
					}
				} else {
					this.error(token, "JMPF: オペランド不正");
				}
				break;
				
			// CALL
			case CALL:
				// "F60" plus two address digits makes five nibbles, matching the 5 counted in the
				// first pass.
				buf.append("F60");
				token = lexer.nextToken();
				tokenValue = token.getTokenValue();
				if (tokenValue == Token.TokenValue.LITERAL) {
					buf.append(String.format("%02X", (token.getIntValue() & 0xff)));
				} else if (tokenValue == Token.TokenValue.IDENT) {
					String key = token.getStringValue();
					Integer v = labelTable.get(key);
					if (v == null) {
						this.error(token, "CALL: ラベルが見つからない");
					} else {
						buf.append(String.format("%02X", (v & 0xff)));
					}
				} else {
					this.error(token, "CALL: Illegal operand\n");
				}
				break;


			// RET
			case RET:
				// RET through IN are fixed three-digit codes, F61 to F72, with no operand,
				// matching the 3 nibbles counted in the first pass.
				buf.append("F61");
				break;

			// PUSHA
			case PUSHA:
				buf.append("F62");
				break;

			// POPA
			case POPA:
				buf.append("F63");
				break;
				
			// PUSHB
			case PUSHB:
				buf.append("F64");
				break;

			// POPB
			case POPB:
				buf.append("F65");
				break;

			// PUSHY
			case PUSHY:
				buf.append("F66");
				break;

			// POPY
			case POPY:
				buf.append("F67");
				break;

			// PUSHZ
			case PUSHZ:
				buf.append("F68");
				break;

			// POPZ
			case POPZ:
				buf.append("F69");
				break;
				
			// IOCTRL
			case IOCTRL:
				buf.append("F70");
				break;
				
			// OUT
			case OUT:
				buf.append("F71");
				break;
				
			// IN
			case IN:
				buf.append("F72");
				break;

			// A word that defines no label is not a mnemonic, and an unknown symbol is an error.
			case IDENT:
				// A label followed by ':' emits nothing. The colon token and any stray literal
				// match no case and are ignored.
				if (lexer.lookToken(1).getTokenValue() != Token.TokenValue.COLON) {
					this.error(token, token.getStringValue() + ": 不明な命令");
				}
				break;
			// ERROR comes from the lexer for an unrecognized character or a number it could not
			// read.
			case ERROR:
				this.error(token, "不正な文字");
				break;
				
			}
		} while (tokenValue != Token.TokenValue.EOF);
		
		// If any error was reported, the pending buffer is dropped. Records printed at earlier ORG
		// lines before the first error remain on standard output.
		if (isError) return;
		
		// バッファ出力
		String s = buf.toString();
		if (!s.equals("")) {
			// pc still equals the last ORG address, or 0 if there was none, so the remaining
			// buffer becomes the final record.
			s = String.format("E%02X:%s", pc, s);
			System.out.println(s);
		}
	}
	
	void error(Token token, String message) {
		String s = String.format("LINE = %03d: %s", token.getLine(), message);
		System.err.println(s);
		isError = true;
	}
}
