/*
 * Carries one token from Lexer to Assembler: its kind, the scanned text, the numeric value and the
 * source line, all set by the constructor and only read through getters.
 */
package pico.orange.compiler;

public class Token {
    // Enum of Token Value
    public enum TokenValue {
        /**
         * Produced for any character the lexer does not recognize, and for a number it cannot read.
         */
        ERROR,
        /**
         * The lexer returns EOF on every call once the source is used up.
         */
        EOF,
        IDENT,      LITERAL,     COLON,      // Identifier, label
		ORG,
        DN, 

        INK,        OUTN,        ABYZ,       AY,         ST,
        LD,         ADD,         SUB,

        LDI,        ADDI,        LDYI,       ADDYI,      CPI,
        CPYI,       SCALL,

        JMPF,

		CALL,       RET,         PUSHA,      POPA,		 PUSHB, 	POPB,
        PUSHY,      POPY,        PUSHZ,      POPZ,       IOCTRL,
        OUT,        IN
    }

	// fields
    private TokenValue tokenValue;
    /**
     * Meaningful only for identifiers and keywords, just as intValue is only for LITERAL; for
     * other kinds both hold whatever the lexer last scanned.
     */
    private String stringValue;
    private int intValue;
    /**
     * The lexer's line count at the moment the token was built, used by Assembler in error
     * messages.
     */
    private int line;

    public Token(TokenValue tokenValue,
				 String stringValue,
				 int intValue,
				 int line) {
		this.tokenValue = tokenValue;
		this.stringValue = stringValue;
		this.intValue = intValue;
		this.line = line;
    }

	public TokenValue getTokenValue( ) {
		return this.tokenValue;
	}

	public String getStringValue( ) {
		return this.stringValue;
	}

	public int getIntValue( ) {
		return this.intValue;
	}

	public int getLine( ) {
		return this.line;
	}
}
