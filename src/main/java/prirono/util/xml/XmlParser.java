package prirono.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import prirono.HttpMessage;
import prirono.Preconditions;
import prirono.collections.util.ArrayMap;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.ByteData;
import prirono.util.ByteSource;
import prirono.util.CharSource;
import prirono.util.CharsetReader;
import prirono.util.FileIO;
import prirono.util.FileUtil;
import prirono.util.HtmlTags;
import prirono.util.Labeled;
import prirono.util.LevelFile;
import prirono.util.LocatedException;
import prirono.util.ParseFailure;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;
import prirono.util.StringSource;
import prirono.util.TextBuffer;
import prirono.util.TextScanner;
import prirono.util.TextSource;

/** Parses XML text into {@link XmlNode} trees.
 */
final public class XmlParser extends TextScanner {
  /** @return the name of the end tag that stopped parsing, "" for {@code </>}, or null at EOF */
  private String parseContent(
    XmlDocument doc,
    NodeBuilder builder
  )
    throws LocatedException
  {
    // Each pass handles one construct. Branches that continue stay in this element; the break
    // after the switch returns endTagName to the caller, which for a nested element is the
    // parseContent call that opened it.
    String endTagName;
    while (true) {
      switch (currentChar) {
        // End of input: returning null tells the caller the element was never closed.
        case '\ufffe':
          endTagName = openTagName = null;
          break;

        case ' ' :
        case '\t':
        case '\n':
        case '\r':
          // Whitespace reaches the builder through appendChar, not through beginText like other
          // text.
          builder.appendChar(advance());
          continue;

        case '<' : {
          advance();
          // Remembers where the '<' was, so errors and nodes point at the start of the construct
          // rather than where parsing stopped.
          TextSource elementSource = source;
          switch (currentChar) {
            case '/' : // </closingTag>
              advance();
              // "</>" yields "", which the caller accepts as closing any element. The '>' is left
              // for the caller's expectAfter.
              endTagName = currentChar == '>' ? "" : parseName();
              openTagName = null;
              break;

            case '!' : // <![CDATA[xx<xx&xx]]> or <!--comment-->
              advance();
              switch (currentChar) {
                case '-' : { // <!--comment-->
                  String comment = parseComment(elementSource);
                  if (comment != null) {
                    ArrayMap commentAttributes = new ArrayMap(1);
                    commentAttributes.put("text",comment);
                    // Comments become nodes named "!--" holding the text in a "text" attribute,
                    // only when parseComment returns text, that is when keepComments is set.
                    builder.addNode(new XmlNode("!--",commentAttributes,elementSource));
                  }
                  continue;
                }
                case '['  : // <![CDATA[xx<xx&xx]]>
                  advance();
                  String tagName = parseName();
                  // Only CDATA sections are accepted; parseName has stopped at the second '['.
                  if (!tagName.equals("CDATA")) {
                    throw new LocatedException(elementSource,"<!["+tagName+"[...]]> sections are not supported");
                  }
                  expectAfter("<![CDATA",'[');
                  TextSource cdataSource = source;
                  TextBuffer cdataContent = new TextBuffer();
                  while (true) {
                    char c = advance();
                    // The scan ends at the first "]]>", and extra ']' just before it belong to the
                    // content. Example: "a]]]>" gives "a]", while "]]x" keeps both brackets and
                    // goes on.
                    if (c == ']' && currentChar == ']') {
                      advance();
                      while (c == currentChar) cdataContent.putChar(advance());
                      if (currentChar == '>') {
                        advance();
                        builder.addNode(new TextNode(cdataSource,cdataContent.toString()));
                        break;
                      }
                      else {
                        cdataContent.putChar(c);
                    }
                    }
                    cdataContent.putChar(c);
                    // The check follows the append, so an unterminated section fails at the
                    // location of its '<'.
                    checkNotEof(elementSource,"CDATA");
                  }
                  continue;
                default:
                {
                  String word = parseName();
                  // doc is null inside elements, so DOCTYPE and other <!word declarations are
                  // accepted only at document level.
                  if (doc == null) throw new LocatedException(elementSource,"<!"+word+"...> not allowed inside element");
                  if (word.equals("DOCTYPE")) {
                    doc.rootName = parseName();
                    // The external id is optional: a '[' or '>' right after the root name means
                    // there is none.
                    if (currentChar != '[' && currentChar != '>') doc.doctype = parseExternalId();
                    if (currentChar == '[') {
                      advance();
                      // Entity declarations of the internal subset go into the shared entity table
                      // and apply to the rest of the document.
                      parseDtdFragment(source,false);
                      expectAfter("internal DTD fragment",']');
                    }
                    expectAfter("<!DOCTYPE...",'>');
                  }
                  else {
                    throw new LocatedException(source,"<!"+word+"...> cannot be parsed");
                  }
                  break;
                }
              }
              continue;

            case '?' : { // <?data?>
              advance();
              String processingInstructionName = parseName();
              if (processingInstructionName.equals("xml")) {
                // <?xml version="1.0" encoding="UTF-8",standalone="yes"?>
                ObjectHashMap tagAttributes = doc != null ? doc.attributes : new ObjectHashMap();
                parseAttributes(tagAttributes);
                expectAfter("<?xml...",'?');
                // The encoding attribute switches the reader only while it still allows a change;
                // a null result from setEncoding also keeps the current reader.
                if (reader.canChangeEncoding()) {
                  Object charsetName = tagAttributes.transform("encoding");
                  if (charsetName instanceof String) {
                    try {
                      CharSource newReader = reader.setEncoding((String)charsetName);
                      if (newReader != null) reader = newReader;
                    }
                    catch (UnsupportedEncodingException ex) { } // keep the current encoding
                  }
                }
                expectAfter("<?xml...?",'>');
              }
              else {
                // Other processing instructions are read up to "?>". An include instruction uses
                // the trimmed text as a file name; all others become nodes named "?name" whose
                // "data" attribute keeps the untrimmed text.
                TextBuffer data = new TextBuffer();
                while (true) {
                  char c = advance();
                  if (c == '?' && currentChar == '>') {
                    advance();
                    break;
                  }
                  checkNotEof(elementSource,"Processing instruction");
                  data.putChar(c);
                }
                String trimmedData = data.trim().toString();
                if (processingInstructionName.equals("include")) {
                  parseInclude(trimmedData,builder);
                }
                else {
                  ObjectHashMap tagAttributes = new ObjectHashMap(1);
                  tagAttributes.put("data",data.toString());
                  builder.addNode(new XmlNode("?"+processingInstructionName,tagAttributes,null,elementSource));
                }
              }
              continue;
            }
            default : { // <elementName[...]...
              String tagName = parseName();
              NodeBuilder childBuilder = new NodeBuilder(this);
              // Children inherit mixed-content mode from the parent.
              childBuilder.mixedContent = builder.mixedContent;

              // In HTML mode, with the name looked up via StringFormat.decapitalize, a block tag
              // makes only its own content mixed, while an inline tag also marks the enclosing
              // content mixed.
              if (htmlMode && !builder.mixedContent) {
                String htmlName = StringFormat.decapitalize(tagName).intern();
                if (HtmlTags.isBlockTag(htmlName)) {
                  childBuilder.mixedContent = true;
                }
                else if (HtmlTags.isInlineTag(htmlName)) {
                  childBuilder.mixedContent = true;
                  builder.mixedContent = true;
                }
              }

              ObjectHashMap tagAttributes = new ObjectHashMap();
              parseAttributes(tagAttributes);
              // "/>" ends an empty element without parsing content.
              if (currentChar == '/') {
                advance();
                expectAfter("<"+tagName+".../",'>');
              }
              else {
                expectAfter("<"+tagName+"...",'>');
                endTagName = parseContent(null,childBuilder);
                // Comparing with != works because parseName interns every name and "" is a
                // literal; the "" from "</>" closes any element.
                if (endTagName != tagName && endTagName != "") {
                  // Lenient mode leaves this element unclosed. A marker node named "-" plus the
                  // tag name carries the attributes, the children follow it flat in the parent,
                  // and the end tag name goes upward so an enclosing element can claim it.
                  // Example: "<a><b>x</a>" gives a with children "-b" and the text x.
                  if (lenient) {
                    builder.addNode(new XmlNode("-"+tagName,tagAttributes,null,elementSource));
                    builder.addAll(childBuilder);
                    // Only the innermost unclosed name is kept, for parseTrailing's error message.
                    if (openTagName == null) openTagName = tagName;
                    return endTagName;
                  }
                  else {
                    throw endTagName == null ?
                      new LocatedException(source,"EOF with missing </"+tagName+">") :
                      new LocatedException(source,"Expected </"+tagName+">, not </"+endTagName+">");
                  }
                }
                else {
                  // Consumes the '>' that parseName left after the end tag's name.
                  expectAfter("</"+endTagName,'>');
                }
              }
              builder.addNode(new XmlNode(tagName,tagAttributes,childBuilder.finish(),elementSource));
              continue;
            }
          }
          // Reached only after an end tag: leaves the loop so its name is returned.
          break;
        }
        case '&' : { // &lt; &amp; &#1234; &#xF1234;
          advance();
          if (currentChar == '#') {
            // Character references go straight into the current text as a code point.
            builder.beginText(source).putCodePoint(parseCharRef());
          }
          else {
            // Predefined entities give a Character. Internal DTD entities give a String, which a
            // child parser reads as markup into this same builder. External ones give a DocType
            // whose system id is included as a file.
            Object ref = parseEntityRef();
            if (ref instanceof Character) {
              builder.beginText(source).putChar(((Character)ref).charValue());
            }
            else if (ref instanceof String) {
              XmlParser embedded = new XmlParser(this,new StringSource((String)ref));
              NodeBuilder extraBuilder = builder;
              embedded.parseTrailing(null,extraBuilder);
            }
            else {
              parseInclude(((DocType)ref).systemId,builder);
            }
          }
          continue;
        }
        default:
        {
          // Plain text runs to the next '<', '&' or end of input; the first character is taken
          // unchecked since the switch already classified it.
          TextBuffer text = builder.beginText(source);
          do {
            text.putChar(advance());
          }
          while (currentChar != '<' && currentChar != '&' && currentChar != '\ufffe');
          continue;
        }
      }
      break;
    }
    return endTagName;
  }

  /**
   * Quoted values end at the matching quote, which is consumed. Unquoted values end at space, a
   * quote, '=', '<' or '>' and leave that character current. Example: a=b> yields "b" with '>'
   * still current.
   */
  private String parseAttributeValue(int columnSource) throws LocatedException {
    skipSpace(true);
    TextSource valueSource = source;
    String delimiters;
    switch (currentChar) {
      case '"': // <name attr="value">
        delimiters = "\"";
        advance();
        break;
      case '\'':
        delimiters = "'";
        advance();
        break;
      case '>':
        advance();
        throw new LocatedException(this,"String expected");

      default: // <name attr=value>
        delimiters = " \"'=\t\r\n<>";
        break;
    }
    TextBuffer result = new TextBuffer();
    readText(columnSource,delimiters,result);
    // Identity with the literal picks out the unquoted case, which has no closing delimiter to
    // skip.
    if (delimiters != " \"'=\t\r\n<>") { // not the default value
      checkNotEof(valueSource,delimiters+"-delimited string");
      advance(); // skip closing delimiter
    }
    skipSpace(true);

    return result.toString();
  }

  /** Parses an external id: SYSTEM "uri" or PUBLIC "id" "uri".
   */
  private DocType parseExternalId() throws LocatedException {
    DocType result = new DocType();
    result.baseUri = source;
    String word = parseName();
    // PUBLIC takes a public id and then a system id, SYSTEM only a system id. Both are read as
    // section 10, so '&' stays literal.
    if (word.equals("PUBLIC")) result.publicId = parseAttributeValue(10);
    else if (!word.equals("SYSTEM")) throw new LocatedException(result.baseUri,"at "+word + ": SYSTEM or PUBLIC expected");
    result.systemId = parseAttributeValue(10);
    return result;
  }

  private void parseInclude(String fileName,NodeBuilder result) throws LocatedException {
    if (baseDir == null) throw new LocatedException(source,"Included files are not supported in non-file-based XML");
    fileName = fileName.trim();
    // Files resolve against baseDir, the directory of the current source file. The canonical-path
    // check refuses any that resolve outside it, for example through ".." or a symbolic link.
    File includedFile = new File(baseDir,fileName);
    boolean insideBaseDir;
    try {
      insideBaseDir = includedFile.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }
    catch (IOException ex) { throw new ParseFailure(source,ex); }
    if (!insideBaseDir) throw new LocatedException(source,"Included file "+fileName+" is outside "+baseDir);
    try {
      RingBuffer includedText = FileIO.readFile(includedFile,10485760); // at most 10 MB
      // The child parser shares entities and the expansion counter, then takes the included file
      // as its source, so errors name that file and nested includes resolve from its directory.
      XmlParser includedChild = new XmlParser(this,CharsetReader.autoDetect(includedText));
      includedChild.setSource(new LevelFile(includedFile));
      NodeBuilder output = new NodeBuilder(this);
      includedChild.parseTrailing(null,output);
      // The included nodes are added one by one to the caller's builder, so the file contributes
      // its nodes in place without a wrapper.
      CollectionCursor it = output.finish().iterator2();
      while (it.hasNext()) result.addNode((XmlNode)it.next());
    }
    catch (IOException ex) { throw new ParseFailure(source,ex); }
  }

  /**
   * Decimal digits after "&#", otherwise 'x' and hex digits, then ';'. Example: "&#65;" and
   * "&#x41;" both give 65.
   */
  private int parseCharRef() throws LocatedException {
    int code = 0;
    advance(); // skip '#'
    if (Character.isDigit(currentChar)) {
      do code = code*10 + Character.digit(advance(),10); while (Character.isDigit(currentChar));
    }
    else {
      expectAfter("&#",'x');
      while (true) {
        int digit = Character.digit(currentChar,16);
        if (digit == -1) break;
        code = code*16 + digit;
        advance();
      }
    }
    expectAfter("&#xxx",';');
    return code;
  }

  /** Skips white space, '#' line comments and, if requested, XML comments. */
  private void skipSpace(boolean skipComments) throws LocatedException {
    while (true) {
      switch (currentChar) {
        case ' ' :
        case '\t':
        case '\n':
        case '\r':
          advance();
          break;
        // '#' runs to end of line, also inside tags, since parseName and parseAttributeValue call
        // this after each name and value.
        case '#' : // Unix comment
          do advance(); while (currentChar != '\n' && currentChar != '\ufffe');
          break;
        // Without skipComments the '<' falls through to default and is left for the caller; with
        // it, '<' must start "<!--".
        case '<' : // XML comment
          if (skipComments) {
            advance();
            expectAfter("<...<",'!');
            parseComment(source);
            break;
          }
        default:
          return;
      }
    }
  }

  /** Parses the attributes of a tag until no further name follows.
   */
  private void parseAttributes(ObjectHashMap attributes) throws LocatedException {
    // Stops at the first character that cannot start a name, such as '>', '/' or '?', which the
    // caller then checks.
    while (isNameStart(currentChar)) {
      String name = parseName().intern();
      String value;
      // Lenient mode allows a bare attribute, e.g. <input checked>, whose value is "".
      if (lenient && currentChar != '=') value = "";
      else {
        expectAfter(name,'=');
        value = parseAttributeValue(11);
      }
      // A repeated name is an error even when the value is the same.
      if (attributes.containsKey(name)) throw new LocatedException(source,"\n"+name+" attribute multiply defined");
      attributes.put(name,value);
    }
  }

  /** Parses an XML name: a letter, '_' or ':' followed by name characters. Skips the space after it.
   */
  private String parseName() throws LocatedException {
    char c = advance();
    if (!isNameStart(c)) throw new LocatedException(this,"An XML name was expected here");
    TextBuffer result = new TextBuffer();
    result.putChar(c);
    while (isNameChar(currentChar)) result.putChar(advance());
    // Skipping space here lets callers test the next significant character directly.
    skipSpace(true);
    // Interned so element code can match start and end tag names with ==.
    return result.toString().intern();
  }

  /** Parses a whole document, including its prolog. */
  private XmlDocument parseDocument() throws LocatedException {
    XmlDocument result = new XmlDocument();
    NodeBuilder builder = new NodeBuilder(this);
    // The predefined entities are loaded before parsing, so DOCTYPE entity declarations are added
    // to them.
    initEntityTable();
    parseTrailing(result,builder);
    result.children = builder.finish();
    return result;
  }

  /** Parses a document that must hold exactly one top-level node. */
  private XmlNode parseRootElement() throws LocatedException {
    XmlDocument doc = parseDocument();
    if (doc.children.size() != 1) {
      Labeled fallback = source;
      // The error points at the first node when it is Labeled, else at the parser's source.
      Labeled where = doc.children.size() > 0 && doc.children.get(0) instanceof Labeled ? (Labeled)doc.children.get(0) : fallback;
      throw new LocatedException(where,"XML file has "+doc.children.size()+" elements");
    }
    return (XmlNode)doc.children.get(0);
  }

  /**
   * Limits on internal entity expansion, checked in parseEntityRef: nesting depth of child parsers
   * and a total count shared by all parsers of one document.
   */
  private final static int MAX_ENTITY_DEPTH = 32;
  private final static int MAX_ENTITY_EXPANSIONS = 64000;
  /**
   * Source names for parseMessage, chosen by whether the message is a request.
   */
  private final static LevelFile REQUEST_BODY_NAME = new LevelFile("request body");
  private final static LevelFile RESPONSE_BODY_NAME = new LevelFile("response body");

  private void parseTrailing(XmlDocument target, NodeBuilder output) throws LocatedException {
    String tagName = parseContent(target,output);
    // A returned end tag name is a stray end tag at this level; openTagName, set by lenient
    // recovery, names the element it failed to close.
    if (tagName != null) {
      throw openTagName != null ?
        new LocatedException(source,"Expected </"+openTagName+">, not </"+tagName+">") :
        new LocatedException(source,"Expected EOF, not </"+tagName+">");
    }
  }

  /**
   * Accepts letters, digits, combining marks and letter numbers, plus '_', '-', '.' and ':'. Every
   * other character, including other connector or dash punctuation, ends a name.
   */
  final static private boolean isNameChar(char c) {
    boolean isNameChar = false;
    switch (Character.getType(c)) {
      case Character.DECIMAL_DIGIT_NUMBER     : // Nd namechar1
      case Character.COMBINING_SPACING_MARK : // Mc
      case Character.ENCLOSING_MARK         : // Me
      case Character.NON_SPACING_MARK       : // Mn
      case Character.LETTER_NUMBER          : // Nl namechar1
      case Character.MODIFIER_LETTER        : // Lm
      case Character.OTHER_LETTER           : // Lo
      case Character.UPPERCASE_LETTER       : // Lu
      case Character.LOWERCASE_LETTER       : // Ll
      case Character.TITLECASE_LETTER       : return true;

      case Character.CONNECTOR_PUNCTUATION : return c == '_';         // Pc
      case Character.DASH_PUNCTUATION      : return c == '-';         // Pd
      case Character.OTHER_PUNCTUATION     : return c == '.' || c == ':'; // Po namechar1
    }
    return isNameChar;
  }

  /** Read text into buffer until the current character is in stringTerminator or EOF.
   * @param section 10 for external ids (no references are expanded), 11 for attribute values
   * (line endings become spaces) and 12 for entity values (only character references are expanded)
   */
  private void readText(int section,String stringTerminator,TextBuffer buffer) throws LocatedException {
    while (true) {
      // With a null terminator only end of input stops the loop, which the entity case below uses
      // to read a whole entity value.
      if (stringTerminator != null && stringTerminator.indexOf(currentChar) != -1 || currentChar == '\ufffe') break;
      char c = advance();
      if (c == '&' && section != 10) {
        // Character references expand in every section but 10 and are not whitespace-normalized:
        // in an attribute "&#10;" stays a newline while a literal newline becomes a space.
        if (currentChar == '#') buffer.putCodePoint(parseCharRef());
        else if (section == 12) {
          // Only the '&' is written here; the name and ';' after it are copied by later passes.
          buffer.putChar('&'); // entity references stay unexpanded in entity values
        }
        else {
          Preconditions.checkArgument(section == 11);
          Object ref = parseEntityRef();
          if (ref instanceof Character) buffer.putChar(normalizeWhitespace(((Character)ref).charValue()));
          else if (ref instanceof String) {
            // Entity text is read as attribute text by a child parser writing into the same
            // buffer, so its own references expand and its line endings normalize too.
            XmlParser embedded = new XmlParser(this,new StringSource((String)ref));
            embedded.readText(section,null,buffer);
          }
          else {
            throw new LocatedException(source,"External entities not allowed in attributes");
          }
        }
      }
      else if (section == 11) {
        if (c == '<') throw new LocatedException(this,"< must be escaped as &lt; in attribute strings");
        buffer.putChar(normalizeWhitespace(c));
      }
      else {
        buffer.putChar(c);
      }
    }
  }

  /**
   * Source name used when the caller gives none.
   */
  public static final LevelFile UNSPECIFIED_STREAM_NAME = new LevelFile("Unspecified XML stream");

  public static XmlNode parseString(String text) throws LocatedException         { return parseStreamWithSource(UNSPECIFIED_STREAM_NAME,new StringSource(text)); }
  public static XmlNode parseStringWithSource(TextSource source,String text) throws LocatedException { return parseStreamWithSource(source,new StringSource(text)); }
  public static XmlNode parseReader(ByteSource bytes) throws LocatedException     { return parseReaderWithSource(UNSPECIFIED_STREAM_NAME,bytes); }
  public static XmlNode parseReaderWithSource(TextSource source,ByteSource reader) throws LocatedException{ return parseStreamWithSource(source,CharsetReader.autoDetect(reader)); }
  public static XmlNode parseBytes(byte[] bytes) throws LocatedException         { return parseReader(new RingBuffer(bytes)); }
  /** Parses the readable bytes of a received buffer, consuming them. */
  public static XmlNode parseBuffer(ByteData buffer) throws LocatedException     { return parseReader((ByteSource) buffer); }
  public static XmlNode parseMessage(HttpMessage msg)throws LocatedException     { return parseStreamWithSource(msg.isRequest() ? REQUEST_BODY_NAME : RESPONSE_BODY_NAME,msg.readBody()); }
  public static XmlNode parseStreamWithSource(TextSource source,CharSource reader)throws LocatedException{ return new XmlParser(source,reader).parseRootElement(); }

  /**
   * setSource derives baseDir from the source the scanner was given.
   */
  private XmlParser(TextSource source,CharSource reader) throws LocatedException              { super(source,reader,true); setSource(this.source); }
  /**
   * Used for entities and includes. The child shares the entity table and the same one-element
   * expansions array, so one count grows across all of them, while entityDepth grows by one per
   * level.
   */
  private XmlParser(XmlParser src,CharSource reader) throws LocatedException              { this(src.source,reader);entities = src.entities;entityDepth = src.entityDepth+1;expansions = src.expansions; }

  private void setSource(TextSource source) {
    this.source = source;
    // Non-file sources leave baseDir unchanged, which for a new parser means null and no includes.
    // A file with no parent directory falls back to FileUtil.CURRENT_DIR.
    File sourceFile = source.getFile();
    if (sourceFile != null) {
      baseDir = sourceFile.getParentFile();
      if (baseDir == null) baseDir = FileUtil.CURRENT_DIR;
    }
  }

  static final boolean isNmToken(String nmToken) {
    // True for a non-empty string made only of letters, digits and ".:+-_~"; "" gives false.
    boolean result = false;
    if (nmToken.length() != 0) {
      for (int i = 0; i < nmToken.length(); i++) {
        char c = nmToken.charAt(i);
        if (!Character.isLetterOrDigit(c) && ".:+-_~".indexOf(c) < 0) return false;
      }
      result = true;
    }
    return result;
  }

  /** Parses an entity reference after '&amp;'.
   * @return a Character, a String or the DocType of an external entity
   */
  private Object parseEntityRef() throws LocatedException {
    String name = parseName();
    // The reference must end in ';' right after the name.
    expectAfter("&"+name,';');
    Object ref = entities.transform(name);
    if (ref == null) throw new LocatedException(source,"Unknown entity reference &"+name+";");
    // Each expansion runs a nested parser, so a self-reference or references nested many times
    // over would never end: the depth and the number of expansions in a document are bounded.
    if (ref instanceof String && (entityDepth >= MAX_ENTITY_DEPTH || ++expansions[0] > MAX_ENTITY_EXPANSIONS))
      throw new LocatedException(source,"Entity reference &"+name+"; nests or expands too often");
    return ref;
  }

  private void initEntityTable() {
    // Keeps an existing table and adds the predefined names, each mapped to its Character.
    if (entities == null) entities = new ObjectHashMap();
    entities.putAll(XmlEntities.entityByName);
  }

  private static char normalizeWhitespace(char c) {
    // Carriage return, line feed and tab become a space, as XML attribute values require; other
    // characters pass through.
    switch (c) {
      case '\r' :
      case '\n' :
      case '\t' : c = ' ';
    }
    return c;
  }

  /**
   * Reads declarations until a character other than '<' ends the subset, normally the ']' the
   * caller then expects. Only comments and <!ENTITY> declarations are understood.
   */
  private void parseDtdFragment(TextSource parentSource,boolean isComment) throws LocatedException {
    while (true) {
      skipSpace(false);
      if (!isComment) checkNotEof(parentSource,"Internal DTD fragment");
      if (currentChar != '<') break;
      TextSource elementSource = source;
      advance();
      expectAfter("<",'!');
      if (currentChar == '-') { parseComment(elementSource); continue;}
      String word = parseName();
      if (word.equals("ENTITY")) {
        String entityName = parseName();
        // A quoted value is stored as text read with section 12 rules, so nested entity references
        // expand only when the entity is used: <!ENTITY e "&#65;&f;"> stores "A&f;". Otherwise an
        // external id is stored as a DocType, which a reference turns into an include.
        if (currentChar == '\'' || currentChar == '"') {
          entities.put(entityName,parseAttributeValue(12));
        }
        else {
          DocType entityRef = parseExternalId();
          entities.put(entityName,entityRef);
        }
        expectAfter("<!ENTITY...",'>');
      }
      else throw new LocatedException(elementSource,"<!"+word+"...> is not supported.");
    }
  }

  /** Parse comment and check that the current character
   * is advanced to the first character after the comment.
   * @return comment text or null if the comments should not be preserved
   */
  private String parseComment(TextSource targetSource) throws LocatedException {
    String result = null;
    // The caller has already consumed "<!". The first "--" inside must be followed by '>', so "--"
    // cannot appear in comment text.
    expectAfter("<!",'-');
    expectAfter("<!-",'-');
    // Text is collected only when keepComments is set; otherwise the comment is skipped and null
    // returned.
    TextBuffer text = keepComments ? new TextBuffer() : null;
    while (true) {
      char c = advance();
      if (c == '-' && currentChar == '-') {
        advance();
        expectAfter("<!--...--",'>');
        break;
      }
      if (text != null) text.putChar(c);
      checkNotEof(targetSource,"XML comment");
    }
    return text != null ? text.toString() : result;
  }

  private void checkNotEof(TextSource targetSource,String what) throws LocatedException {
    // Errors point at targetSource, the start of the construct, rather than at end of input.
    if (currentChar == '\ufffe') throw new LocatedException(targetSource,what+" does not termintate until EOF");
  }

  /** @return whether c may start an XML name */
  private static boolean isNameStart(char c) { return Character.isLetter(c) || c == '_' || c == ':'; }

  private void expectAfter(String context,char c) throws LocatedException {
    // Consumes one character whatever it is; the error is located at the parser's current
    // position.
    if (advance() != c) {
      throw new LocatedException(this,"Expected '"+c+"' after "+context);
    }
  }

  /**
   * Directory that included files resolve against; null for non-file input, which makes
   * parseInclude refuse.
   */
  private File             baseDir;
  private ObjectHashMap  entities;
  private int              entityDepth;
  /**
   * A one-element array, so child parsers share one counter by reference.
   */
  private int[]            expansions = new int[1];
  /**
   * Innermost element left unclosed by lenient recovery, reported by parseTrailing.
   */
  private String           openTagName;
  /**
   * htmlMode enables HTML block and inline mixed-content handling, keepComments keeps comment text
   * as nodes, and lenient allows bare attributes and mismatched end tags.
   */
  private boolean          htmlMode;
  private boolean          keepComments;
  private boolean          lenient;
}
