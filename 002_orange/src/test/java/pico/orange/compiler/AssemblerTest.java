package pico.orange.compiler;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The assembler's rules, run headless with standard output and error captured.
 */
public class AssemblerTest {

	private String out;
	private String err;

	private void assemble(String src) throws Exception {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(outBytes, true, "UTF-8"));
			System.setErr(new PrintStream(errBytes, true, "UTF-8"));
			new Assembler().assemble(src);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		out = outBytes.toString("UTF-8");
		err = errBytes.toString("UTF-8");
	}

	// Each group emits its digits, and the first pass counts the same digits, so a label used
	// before it is defined lands right after all of them.
	@Test
	public void eachMnemonicGroupEmitsItsDigitsAndLabelsCountThem() throws Exception {
		assemble("jmpf end\n"
				+ "ink outn abyz ay st ld add sub\n"
				+ "ldi 1 addi 2 ldyi 3 addyi 4 cpi 5 cpyi 6 scall 7\n"
				+ "jmpf 0x12 call 0x34\n"
				+ "ret pusha popa pushb popb pushy popy pushz popz ioctrl out in\n"
				+ "end: ret\n");
		assertEquals("E00:F45" + "01234567" + "8192A3B4C5D6E7" + "F12F6034"
				+ "F61F62F63F64F65F66F67F68F69F70F71F72" + "F61\n", out);
		assertEquals("", err);
	}

	@Test
	public void dnCountsOneDigitForTheLabelsAfterIt() throws Exception {
		assemble("org 0x10\nstart: ldi 5\ndn 3\nloop: jmpf loop\ncall fn\nfn: ret\norg 0x40\njmpf start\n");
		assertEquals("E10:853F13F601BF61\nE40:F10\n", out);
	}

	// Decimal and hex literals; immediates keep 4 bits and addresses 8.
	@Test
	public void literalsAreMasked() throws Exception {
		assemble("org 16\nldi 0x1f\naddi 17\njmpf 0x123\ncall 291\norg 0X20\nldi 0\n");
		assertEquals("E10:8F91F23F6023\nE20:80\n", out);
	}

	// Comments run to the end of the line. A word that is neither a mnemonic nor a label, such as
	// an upper-case or misspelled mnemonic, and an unknown symbol are errors.
	@Test
	public void commentsEmitNothingAndUnknownWordsAreErrors() throws Exception {
		assemble("; heading\nldi 1 ; ldi 2\nldi 4 ;");
		assertEquals("E00:8184\n", out);
		assertEquals("", err);
		assemble("ldi 1\nLDI 3\nldj 2\nend: ret #\n");
		assertEquals("", out);
		assertEquals("LINE = 002: LDI: 不明な命令\nLINE = 003: ldj: 不明な命令\nLINE = 004: 不正な文字\n", err);
	}

	@Test
	public void badOrgOperandStopsBeforeAnyOutput() throws Exception {
		assemble("org 0x10\nldi 1\norg start\nldi 2\n");
		assertEquals("", out);
		assertEquals("LINE = 003: ORG: オペランド不正\n", err);
	}

	// Every faulty line is reported with its number, counting comment lines; segments printed
	// before the first error stay, and no later one is printed.
	@Test
	public void errorsReportTheirLinesAndSuppressLaterSegments() throws Exception {
		assemble("org 0x10\nldi 1\norg 0x20\n; comment\njmpf nowhere\nldi start\norg 0x30\nldi 3\n");
		assertEquals("E10:81\n", out);
		assertEquals("LINE = 005: JMPF: ラベルが見つからない\nLINE = 006: LDI: オペランド不正\n", err);
	}
}
