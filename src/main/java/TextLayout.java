/*
 * Breaks a string into lines and pages for a fixed-size text box and draws one page at a time.
 * setText measures text with fixed widths instead of font metrics: 6 pixels for a digit or any
 * character from 'A' to 'z', 4 for other characters up to '~', and one line height for anything
 * above '~'. Words that overflow move whole to the next line, and the pairs /n and /p force a line
 * or page break. Each line is stored as a pair of inclusive character indexes in lineBounds, and
 * each page's first line in lineStarts, which drawPage reads back. setFontSize and setSize go
 * through relayout, which recomputes the box and reruns setText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

    private String text;
    private int textLength;
    private int width;
    private int height;
    private int lineHeight;
    private int charWidth;
    private int spaceWidth;
    private int fontSize;
    private int linesPerPage;
    private int maxWidth;
    private int pageCount;
    private int offsetX;
    private int offsetY;
    /**
     * The first line index of each page plus one closing entry, so page p covers lines
     * lineStarts[p] up to lineStarts[p + 1] - 1.
     */
    private int[] lineStarts;
    /**
     * Two entries per line: the index of its first character, then the index of its last,
     * inclusive.
     */
    private int[] lineBounds;
    private int lineWidth;
    /**
     * The number of letters read since the last non-letter, which is the length of the word in
     * progress; it is used to rewind position when that word has to move to the next line.
     */
    private int wordLength;
    private int position;
    private int lineCount;
    private int totalLines;
    /**
     * The last written indexes in lineBounds and lineStarts; both are advanced with ++ before each
     * write.
     */
    private int boundIndex;
    private int lineIndex;

    public TextLayout() {
        // At this point width and height are still 0, so relayout's guard skips; setSize then does
        // the real layout.
        setFontSize(Font.SIZE_MEDIUM);
        setSize(176, 208);
    }

    public void clear() {
        // After clear, relayout no longer reruns setText, and setText must be called before
        // drawPage again.
        text = null;
        lineStarts = null;
        lineBounds = null;
    }

    private void relayout() {
        // The box must exceed one line height plus its margins; otherwise the previous width, page
        // size and offsets are kept.
        if (width > lineHeight + 4 && height > lineHeight + 2) {
            maxWidth = width - 4;
            // With the defaults of 176 by 208 and 16-pixel lines: maxWidth is 172, linesPerPage is
            // (208 - 2) / 18 = 11, and offsetY is (208 - 198) >> 1 = 5, because the shift binds
            // after the subtraction.
            linesPerPage = (height - 2) / (lineHeight + 2);
            offsetX = 2;
            offsetY = height - linesPerPage * (lineHeight + 2) >> 1;
        }
        if (text != null) {
            // Rerunning setText rebuilds every line and page for the new font or box while keeping
            // the same string.
            setText(text);
        }
    }

    /**
     * Closes the current line. It rewinds position by wordLength, writes the line's last index and
     * the next line's first index, and, when the page is full, records where the next page starts.
     * extra moves the end back by 2 * extra to drop a /n pair: with extra 1 and position on the
     * 'n', the end is the character just before the '/'.
     */
    private void addLine(int extra) {
        lineCount++;
        position -= wordLength;
        wordLength = 0;
        lineWidth = 0;
        lineBounds[++boundIndex] = position - (extra << 1);
        lineBounds[++boundIndex] = position + 1;

        // A full page adds its lines to totalLines, and that total becomes the first line of the
        // next page in lineStarts.
        if (lineCount == linesPerPage) {
            pageCount++;
            totalLines += lineCount;
            lineStarts[++lineIndex] = totalLines;
            lineCount = 0;
        }
    }

    public void setText(String text) {
        this.text = text;
        textLength = text.length();

        // Empty text keeps no page bounds from earlier text, so drawPage draws nothing.
        if (textLength == 0) {
            pageCount = 0;
            lineStarts = new int[2];
            return;
        }

        // Both arrays are sized from the text length, and every call replaces them, so no bounds
        // from earlier text remain.
        lineStarts = new int[textLength + 1];
        lineBounds = new int[textLength << 1];

        position = 0;
        wordLength = 0;
        lineWidth = 0;
        lineCount = 0;
        totalLines = 0;
        lineIndex = 0;
        boundIndex = 0;
        lineStarts[lineIndex] = 0;
        lineBounds[boundIndex] = 0;
        pageCount = 0;

        while (position < textLength) {
            String ch = text.substring(position, position + 1);

            // compareTo on one-character strings compares char codes, so this range takes in 'A'
            // to 'z', including the six punctuation marks between 'Z' and 'a'.
            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                // Alphabetic character
                lineWidth += charWidth;
                wordLength++;

                // On a line of letters alone, 6-pixel letters never land exactly on a 172-pixel
                // margin, so the 29th letter, reaching 174, takes the overflow branch.
                if (lineWidth == maxWidth) {
                    if (position == textLength - 1
                            || (text.substring(position + 1, position + 2).compareTo("A") >= 0
                                    && text.substring(position + 1, position + 2).compareTo("z") <= 0)) {
                        position -= wordLength;
                        wordLength = 0;
                    }
                    addLine(0);
                } else if (lineWidth > maxWidth) {
                    // The word overflowed. Step back to just before it so it starts the next line
                    // whole. A word that began this line is wider than a line, so it breaks before
                    // this letter instead.
                    position -= lineWidth == wordLength * charWidth ? 1 : wordLength;
                    wordLength = 0;
                    addLine(0);
                }
                position++;

            } else if (ch.compareTo("0") >= 0 && ch.compareTo("9") <= 0) {
                // Numeric character
                lineWidth += charWidth;
                // Digits are measured like letters but reset wordLength, so a line may break
                // between any two digits. On overflow, position steps back one and the digit
                // starts the next line.
                wordLength = 0;

                if (lineWidth >= maxWidth) {
                    if (lineWidth > maxWidth) {
                        position--;
                    }
                    addLine(0);
                }
                position++;

            } else if (lineWidth == 0 && ch.equals(" ")) {
                // A space at the start of a line is skipped, and the line's recorded start moves
                // past it, so a wrapped line does not begin with it.
                wordLength = 0;
                position++;
                lineBounds[boundIndex] = position;

            } else if (ch.equals("/")) {
                // After a '/', 'n' breaks the line, 'p' breaks the page, and any other character
                // leaves the '/' measured as one character; the later position-- and position++
                // then bring reading back to the character after the '/'.
                position++;
                wordLength = 0;

                if (position < textLength) {
                    String next = text.substring(position, position + 1);

                    if (next.equals("n")) {
                        // A /n or /p that ends the text is dropped: position steps back to the '/'
                        // and the loop ends, so the closing check after the loop ends the last
                        // line just before the marker.
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        // A /n at the start of a line moves that line's recorded start past the
                        // marker instead of adding an empty line.
                        if (lineWidth == 0) {
                            lineBounds[boundIndex] = position + 1;
                        } else {
                            addLine(1);
                        }
                    } else if (next.equals("p")) {
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        // A /p closes the line the same way addLine(1) would, then ends the page
                        // whatever lineCount has reached.
                        lineCount++;
                        position -= wordLength;
                        wordLength = 0;
                        lineWidth = 0;
                        lineBounds[++boundIndex] = position - 2;
                        lineBounds[++boundIndex] = position + 1;
                        pageCount++;
                        totalLines += lineCount;
                        lineStarts[++lineIndex] = totalLines;
                        lineCount = 0;
                    } else {
                        lineWidth += charWidth;
                        if (lineWidth >= maxWidth) {
                            if (lineWidth > maxWidth) {
                                position--;
                            }
                            addLine(0);
                        }
                        position--;
                    }
                    position++;
                }

            } else {
                // Any other character counts as lineHeight wide when it is above '~' (for example
                // a full-width '：') and as spaceWidth otherwise. On overflow it is pushed to the
                // next line, as a digit is.
                wordLength = 0;
                if (ch.compareTo("~") > 0) {
                    lineWidth += lineHeight;
                } else {
                    lineWidth += spaceWidth;
                }
                if (lineWidth >= maxWidth) {
                    if (lineWidth > maxWidth) {
                        position--;
                    }
                    addLine(0);
                }
                position++;
            }
        }

        // Closes a last line that has characters from its recorded start on, even a single one,
        // and counts that line as a page.
        if (lineBounds[boundIndex] <= position - 1) {
            pageCount++;
            totalLines += lineCount + 1;
            lineBounds[++boundIndex] = position - 1;
            lineStarts[++lineIndex] = totalLines;
        }
    }

    public void setFontSize(int size) {
        fontSize = size;
        // Any other size gets 16-pixel lines, but drawPage passes fontSize to Font.getFont, which
        // accepts only these three.
        switch (size) {
            default:
            case Font.SIZE_MEDIUM:
                lineHeight = 16;
                break;
            case Font.SIZE_SMALL:
                lineHeight = 12;
                break;
            case Font.SIZE_LARGE:
                lineHeight = 20;
                break;
        }
        // The widths stay the same at every size; only lineHeight follows the font size.
        charWidth = 6;
        spaceWidth = 4;
        relayout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    public int getPageCount() {
        // Reports at least 1, so empty text still counts as one page even though pageCount is 0.
        return Math.max(1, pageCount);
    }

    /**
     * page must be below the page count, because lineStarts[page + 1] is read.
     */
    public void drawPage(Graphics graphics, int x, int y, int color, int page) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));

        for (int line = 0; line < lineStarts[page + 1] - lineStarts[page]; line++) {
            graphics.drawString(
                    text.substring(lineBounds[line + lineStarts[page] << 1],
                            lineBounds[(line + lineStarts[page] << 1) + 1] + 1),
                    x + offsetX,
                    y + offsetY + line * (lineHeight + 2),
                    Graphics.TOP | Graphics.LEFT);
        }

        // The clip is reset to the full 176 by 208 screen rather than to the caller's earlier
        // clip.
        graphics.setClip(0, 0, 176, 208);
    }
}
