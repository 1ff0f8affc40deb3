package prirono.util;

public abstract class TextScanner implements Labeled {
    protected char currentChar;
    public TextSource source;
    private final boolean normalizeNewlines;
    protected CharSource reader;
    private char previousChar; // 0xfffe before the first character and at end of input
    private int column; // -1 before the first character is read
    private char lastRawChar;

    /** Scanner that reports its position in the source for errors. nextLine is called on the
     * source each time a line ends. With normalizeNewlines, "\r\n" and "\r" are read as "\n". */
    protected TextScanner(TextSource source, CharSource charSource, boolean normalizeNewlines) throws LocatedException {
        // The constructor reads the first character, so currentChar is valid from the start and
        // column becomes 0.
        column = -1;
        previousChar = 0xfffe;
        this.source = source;
        this.normalizeNewlines = normalizeNewlines;
        if(charSource instanceof BomDetectingReader) {
            this.reader = new DelegatingReader(this, (BomDetectingReader)charSource);
        }
        else {
          this.reader = charSource;
        }
        advance();
    }
    
    @Override
    public final String getLabel2() {
        String temp;
        if(column < 0) { //have not started reading yet 
            temp = "at start of " + source.getLabel2();            
        }
        else{
            TextBuffer buffer = new TextBuffer();
            if(currentChar != 0) {
                // Past the start, currentChar 0xfffe means end of input was reached.
                if(currentChar == 0xfffe) {
                    buffer.appendOrNull("<EOF>");
                }
                else{
                    buffer.appendOrNull(StringFormat.quoteChar(currentChar));
                }
                buffer.appendOrNull(" at ");
            }
            buffer.appendOrNull(source.getLabel2());  
            buffer.putChar(':').writeInt(column);
            temp = buffer.toString();
        }
        return temp;   
    }

    /** Reads the next character and returns the one read before it. */
    public final char advance() throws LocatedException {
        // At end of input previousChar also becomes 0xfffe and column stops moving. Every later
        // call returns 0xfffe.
        if(currentChar == 0xfffe) { // end of input already reached
          previousChar = currentChar;
        }
        else{
            // A line ends after "\n", or after a "\r" not followed by "\n", so "\r\n" counts once.
            // The first character of the new line gets column 1.
            if(previousChar == '\r' && currentChar != '\n' || previousChar == '\n') {
                if(source != null) {
                    source = source.nextLine();
                }
                column = 1;
            }
            else{
                ++column;
            }
    
            previousChar = currentChar;
            // currentChar is 0 during the read; if the read fails, getLabel2 leaves out the
            // character part.
            currentChar = 0;
    
            try {
              char ch = reader.nextChar();
              if(normalizeNewlines) {
                  // lastRawChar holds the raw character, so the "\n" of "\r\n" is skipped and the
                  // '\r' alone stands for the line end.
                  if(ch == '\n' && lastRawChar == '\r') {
                      ch = reader.nextChar(); 
                  }
                  lastRawChar = ch;
                  if(ch == '\r') {
                      ch = '\n';
                  }
              }
              currentChar = ch;
            }
            catch(EndOfInputException e) {
              currentChar = 0xfffe;
            }
            catch(LocatedException e) {
                // The position moves as on success before the exception gets this scanner's label.
                if(previousChar == '\r' && currentChar != '\n' || previousChar == '\n') {
                    if(source != null) {
                        source = source.nextLine();
                    }
                    column = 1;
                }else{
                    ++column;
                }
                e.withPrefix(this);
                throw e;
            }
        }
        return previousChar;
    }
    
    @Override
    public final TextSource getSource(){
        return source;
    }
}
