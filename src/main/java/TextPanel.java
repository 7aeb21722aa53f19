/*
 * Lays out marked-up text into string parts and per-line segment arrays, then draws it a page at a
 * time with a typewriter reveal. setText wraps text at a pixel width using MainCanvas.font,
 * handling '#' tags for color, space, newline and centering. drawLines draws the visibleLines
 * lines from topLine and, on every call, advances the reveal state held in currentLine and
 * charsRevealed; isAtEnd, skipToLineEnd, hasNextPage, nextPage and advance use that state to page
 * through the text. clearContent sets topLine to -1, which makes the drawing methods return at
 * once. The static currentColorValue, shared by all panels, tells drawOutlinedString whether to
 * add a shadow.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel 
{

    /**
     * Static, so the constructor of any panel resets it for all panels.
     */
    private static int spaceWidth;
    private byte lineIndex = 0;
    public int centeredWidth = 0;
    private byte currentColorIndex = 0;
    /**
     * Indices 0 to 7 match the first eight colorTags, since setText stores a tag's index as the
     * palette index.
     */
    public static final int[] colorPalette = { 16777215, 16728385, 16359727, 5701474, 61695, 16733669, 16777215, 0 };
    /**
     * Index 8 is the space tag, 9 newline and 10 centering; setText checks these indices.
     */
    public static final char[] colorTags = { '0', '红', '橙', '绿', '蓝', '紫', '白', '黑', '空', '回', '中' };
    /**
     * Scratch line storage during setText; it holds at most 25 lines.
     */
    private short[][] tempSegments;
    /**
     * -1 means no text is set.
     */
    public short topLine = -1;
    public String[] partTexts = null;
    /**
     * Each line is a flat list of pairs: either (-1, palette index) to switch color, or (index
     * into partTexts, x offset).
     */
    public short[][] lineSegments = null;
    public int currentLine;
    /**
     * Number of characters of currentLine drawn so far; earlier lines are shown whole.
     */
    public int charsRevealed;
    public byte visibleLines = 2;
    public static int currentColorValue;
    /**
     * Vertical offset used by drawScrollable; positive values hold the text at its start position.
     */
    public int scrollOffset;

    public TextPanel(int colorIndex)
    {
        TextPanel.spaceWidth = GameView.cjkCharWidth;
        this.currentColorIndex = (byte)colorIndex;
    }
    // drawLines
    public final void drawLines(Graphics g, int x, int y)
    {

        int lineY = y;
        if ( topLine == -1) return;

        int lineCount = lineSegments.length;
        int line = topLine;
        while ( line < topLine + visibleLines && line < lineCount) {

            int charCount = 0;
            // Lines before currentLine are drawn whole, currentLine up to charsRevealed, and later
            // lines not at all.
            for (int seg = 0; seg < lineSegments[line].length; seg += 2) {

                // Color change: select color for the following text
                if (lineSegments[line][seg] == -1)
                {
                    g.setColor(colorPalette[lineSegments[line][seg + 1]]);
                    currentColorValue = colorPalette[lineSegments[line][seg + 1]];
                    continue;
                }
                // Check animation line
                if (currentLine == line) {
                    int prevCount = charCount;
                    // Check progress through line
                    if ((charCount += partTexts[lineSegments[line][seg]].length()) <= charsRevealed) {
                       drawOutlinedString(g, partTexts[lineSegments[line][seg]], lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT);
                       continue;
                    }
                    // Draw partially revealed text
                    drawOutlinedString(g, partTexts[lineSegments[line][seg]].substring(0, charsRevealed - prevCount), lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT);
                   
                    break;
                }

                if (line < currentLine) {
                    drawOutlinedString(g, partTexts[lineSegments[line][seg]], lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                break;
            }
            ++line;
            // Each line is 16 pixels tall.
            lineY += 16;
        }
        // Last visible line: reveal up to its end
        if ( currentLine == (this.topLine + this.visibleLines - 1) ||  currentLine == (this.lineSegments.length - 1))
        {
        	if (this.charsRevealed >= lineCharCount(currentLine))
        		return;
        	++this.charsRevealed;
        	return;
        }
        // Reveal the next character, moving on to the next line at its end
        ++this.charsRevealed;
        if (this.charsRevealed >= lineCharCount(currentLine))
        {
        	this.charsRevealed = 0;
        	++this.currentLine;
        	return;
        }
        return;
    }
    // drawString
    public final static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor)
    {
        // Draw shadow for colored text (non-white/non-black)
        switch (TextPanel.currentColorValue) {
            case 61695:
            case 5701474:
            case 16359727:
            case 16728385:
            case 16733669:
                g.setColor(4604473);
                g.drawString(s, x, y + 1, anchor );
                g.drawString(s, x + 1, y, anchor );
                g.drawString(s, x + 1, y + 1, anchor );
                g.setColor(TextPanel.currentColorValue);
        }
        g.drawString(s, x, y, anchor );
    }
    // drawTextReveal
    public final void drawTextReveal(Graphics g, int x, int y, int height)
    {
        // Treat every visible line as already revealed
        this.currentLine = 100;
        int lineY = y;
        if ( topLine == -1) return;

        int lineCount = this.lineSegments.length;
        int line = this.topLine;

        while ( line < this.topLine + this.visibleLines && line < lineCount) {
            int charCount = 0;
            for (int seg = 0; seg < this.lineSegments[line].length; seg += 2) {
                // Color segment: -1 followed by color index
                if (this.lineSegments[line][seg] == -1)
                {
                	// Unlike drawLines this does not update currentColorValue, and it draws
                	// without shadows.
                	g.setColor(TextPanel.colorPalette[this.lineSegments[line][seg + 1]]);
                    continue;
                }
                // Check animation state for this line
                if (this.currentLine == line) {
                    int prevCount = charCount;
                    // Check if revealed char count exceeds line
                    if ((charCount += this.partTexts[this.lineSegments[line][seg]].length()) <= this.charsRevealed) {
                    	g.drawString(this.partTexts[this.lineSegments[line][seg]], this.lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    // Draw partially revealed text
                    g.drawString(this.partTexts[this.lineSegments[line][seg]].substring(0, this.charsRevealed - prevCount), this.lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT );
                    break;
                }
                // Full line drawn (index < currentLine)
                if (line < this.currentLine) {
                	g.drawString(this.partTexts[this.lineSegments[line][seg]], this.lineSegments[line][seg + 1] + x, lineY, Graphics.TOP | Graphics.LEFT );
                    continue;
                }
                break;
            }
            ++line;
            lineY += 16;
        }
        // check if this will move to next line
        if ( this.currentLine == (this.topLine + this.visibleLines - 1) ||  this.currentLine == (this.lineSegments.length - 1))
        {
        	if (this.charsRevealed >= lineCharCount(this.currentLine))
        		return;
        	++this.charsRevealed;
        	return;
        }
        // Reveal the next character, moving on to the next line at its end
        ++this.charsRevealed;
        if (this.charsRevealed >= lineCharCount(this.currentLine))
        {
        	this.charsRevealed = 0;
        	++this.currentLine;
        	
        }
        return;
    }
    // drawScrollable
    public final void drawScrollable(Graphics g, int x, int y, int height, boolean scrollUp)
    {
        this.currentLine = 100;

        // Rows of 16 pixels that fit in the given height.
        int visibleRows = height / 16;
        if (this.topLine == -1) {
            return;
        }
        // Clip to the panel area; the full 176 by 208 clip is restored at the end.
        g.setClip(0, y - 4, 176, height);
        if (this.lineSegments.length <= visibleRows) {
            drawLines(g, x, y);
        } else {
            if (scrollUp) {
                // increase scrolling
                --this.scrollOffset;
            }
            // Wraps once the text has scrolled past its own height, e.g. 20 lines wrap below -315;
            // resetting to 10 holds the text still for ten calls before it moves again.
            if (this.scrollOffset < -this.lineSegments.length * 16 + 5) {
                this.scrollOffset = 10;
            }
            drawLines(g, x, y + (this.scrollOffset > 0 ? 0 : this.scrollOffset));
        }
        g.setClip(0, 0, 176, 208);
    }
    // lineCharCount
    private int lineCharCount(int lineIndex)
    {
        int count = 0;
        // An index past the last line counts as empty.
        if (lineIndex >= this.lineSegments.length)
        {
            return 0;
        }
        int i = 0;
        for (i = 0; i < this.lineSegments[lineIndex].length; i += 2) {
            // Skip color segments (index -1)
            if (this.lineSegments[lineIndex][i] == -1) {
                continue;
            }
            // Color pairs add no characters, so only part lengths are summed.
            count += this.partTexts[this.lineSegments[lineIndex][i]].length();
        }
        return count;
    }

    // whether the current page is fully revealed
    public final boolean isAtEnd()
    {
        // True on the page's or text's last line once at most one character is left; the -1
        // matches skipToLineEnd, so a skip makes this true.
        if (currentLine >= (this.topLine + this.visibleLines - 1) ||  currentLine >= (this.lineSegments.length - 1)) 
        	
            if (this.charsRevealed >= this.lineCharCount(this.currentLine) - 1)
            {
                return true;
            }
        return false;
    }
    // skip
    public final void skipToLineEnd()
    {
        // Jumps to the last line of the current page, or to the text's last line if that comes
        // first.
        this.currentLine = Math.min(this.topLine + this.visibleLines - 1, this.lineSegments.length - 1);
        this.charsRevealed = this.lineCharCount(this.currentLine) - 1;
    }
    
    // hasNextPage
    public final boolean hasNextPage()
    {
        // True when a line exists at index topLine + visibleLines, e.g. topLine 0, two visible
        // lines, three lines in all.
        if (this.topLine + this.visibleLines <= this.lineSegments.length - 1)
        {
            return true;
        }
        return false;
    }
    // increments topline by visible lines        
    public final void nextPage()
    {
        // currentLine and charsRevealed are left as they are; because isAtEnd held, the next
        // drawLines call passes the old last line's end and moves on to line topLine with
        // charsRevealed 0.
        this.topLine += this.visibleLines;
    }
    // removes text from display
    public final void resetText()
    {
        this.clearContent();
    }
    
    // reveals the page, turns to the next one, or clears the text; true once cleared
    public final boolean advance()
    {

    	// The first call finishes the page, the next turns the page, or clears the text when no
    	// page is left; only clearing returns true.
    	boolean readNext = false;
        if (!this.isAtEnd())
        {
            this.skipToLineEnd();
        }
        else
        {
            if (!this.hasNextPage()){
                this.resetText();
                readNext = true;
            }
            else{
                this.nextPage();
            }
            
        }
        return readNext;
    }
    // draws background and text
    public final void drawBackgroundAndText(Graphics g, int x, int y)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        drawWithContinueHint(g, x, y);
    }

    // draws text
    public final void drawWithContinueHint(Graphics g, int x, int y)
    {
        drawLines(g, x, y);
        // The hint appears once the page is fully revealed, centred at x 88 with its bottom at y
        // 206.
        if (isAtEnd()) {
            // Draw "press 0 to continue" hint
            g.setColor(14271099);
            g.drawString("按0键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    // setText
    public final void setText(String text, int maxWidth, int lineCount)
    {
        String s = "s = " + text;
        this.scrollOffset = 10;
        this.visibleLines = (byte)lineCount;

        this.tempSegments = new short[25][];
        // Holds at most 40 parts for the whole text.
        StringBuffer[] partsTemp = new StringBuffer[40];
        short partCount = 0;
        int partOpen = 0;
        this.lineIndex = 0;
        short curXoffset = 0;
        short len = (short)text.length();
        int partWidth = 0;
        // Initialize current color
        appendSegment(-1, this.currentColorIndex, tempSegments[this.lineIndex]);
        int i = 0;
        while (i < len) {
            // Markup: '#' followed by a tag character (but not '键')
        	char ch  = text.charAt(i);
            // A '#' followed by '键' is not a tag, so both characters are laid out as plain text.
            if ( ch == '#' && text.charAt(i + 1) != '键')  {
                // Flush current buffer as text segment
                if (partOpen != 0) {
                    appendSegment(partCount, curXoffset, tempSegments[this.lineIndex]);
                    partCount = (short)(partCount + 1);
                    curXoffset = (short)(curXoffset + partWidth);
                }
                // Find matching color tag
                int tagIndex = 0;
                // A tag character not in colorTags matches nothing, but its two characters are
                // still skipped.
                while (tagIndex < colorTags.length) 
                {
                	ch  = colorTags[tagIndex];
                	char tagChar = text.charAt(i+1);
                    if (ch != tagChar) {
                        tagIndex++;
                        continue;
                    }
                	
                    if (tagIndex >= 0 && tagIndex <= 7) {
                        // Append color change marker
                        appendSegment(-1, (short)tagIndex, this.tempSegments[this.lineIndex]);
                        this.currentColorIndex = (byte)tagIndex;
                    } else if (tagIndex == 8) {
                        // space
                    	curXoffset= (short)(curXoffset + spaceWidth);
                        if (curXoffset > maxWidth) {
                        	curXoffset = (short)spaceWidth;
                            ++this.lineIndex;
                            appendSegment(-1, this.currentColorIndex, this.tempSegments[this.lineIndex]);
                        }
                    } else if (tagIndex == 9) {
                        // newline
                        ++this.lineIndex;
                        curXoffset = 0;
                        appendSegment(-1, this.currentColorIndex, this.tempSegments[this.lineIndex]);                
                    } else if (tagIndex == 10) {
                        // center text up to the closing "#回" (markup tags not counted)
                        int closeIndex = text.indexOf("#回", i+2);
                        this.centeredWidth =MainCanvas.font.stringWidth(text.substring(i+2, closeIndex));
                        int pos = i + 1;
                        while (pos < closeIndex && (pos = text.indexOf("#", pos + 1)) < closeIndex) {
                        	this.centeredWidth -= MainCanvas.font.stringWidth(text.substring(pos, pos+2));
                        }
                        // Subtraction binds before the shift: maxWidth 160 and centeredWidth 100
                        // give an x offset of 30.
                        curXoffset = (short)(maxWidth - this.centeredWidth >> 1);
                    }
                    break;
                }
                i += 2;
                partOpen = 0;
                continue;
            }
            // Append character to current part buffer
            if (partsTemp[partCount] == null) {
                partWidth = 0;
                partsTemp[partCount] = new StringBuffer();
            }
            partsTemp[partCount].append(text.charAt(i));
            partWidth += MainCanvas.font.charWidth(text.charAt(i));
            // Check if exceeds max width - wrap line
            if (curXoffset + partWidth > maxWidth) {
                partsTemp[partCount].deleteCharAt(partsTemp[partCount].length() - 1);
                partWidth -= MainCanvas.font.charWidth(text.charAt(i));
                appendSegment(partCount, curXoffset, this.tempSegments[this.lineIndex]);
                partCount = (short)(partCount + 1);
                ++this.lineIndex;
                curXoffset = 0;
                appendSegment(-1, this.currentColorIndex, this.tempSegments[this.lineIndex]);
            } else if (i >= len - 1) {
                appendSegment(partCount, curXoffset, this.tempSegments[this.lineIndex]);
                partCount = (short)(partCount + 1);
                ++this.lineIndex;
                ++i;
            } else {
                ++i;
            }
            partOpen = 1;
        }
        // Text that ends with a tag leaves its last line open; it is counted here.
        if (partOpen == 0 && curXoffset > 0) {
            ++this.lineIndex;
        }
        // Trim temp segments array to actual used size
        short[][] trimmedSeg = new short[this.lineIndex][];
        for (int k = 0; k < this.lineIndex; ++k) {
        	trimmedSeg[k] = this.tempSegments[k];
        }
        // Convert StringBuffer array to final String array
        String[] partsFinal = new String[partCount];
        for (int k = 0; k < partCount; ++k) {
        	partsFinal[k] = partsTemp[k].toString();
        }
        this.tempSegments = null;
        this.partTexts = partsFinal;
        this.lineSegments = trimmedSeg;
        // Show the new text from its first line with nothing revealed yet.
        this.topLine = 0;
        this.currentLine = 0;
        this.charsRevealed = 0;
    }
    // appendSegment
    private void appendSegment(int partIndex, short xOffset, short[] segment) {
        // Each append copies the line into a new array two shorts longer.
        short[] result;
        if (segment == null) {
            // First entry: allocate new [partIndex, xOffset]
            result = new short[2];
            result[0] = (short) partIndex;
            result[1] = xOffset;
        } else {
            // Append to existing array:
            int origLen = segment.length;
            result = new short[origLen + 2];
            System.arraycopy(segment, 0, result, 0, origLen);
            result[origLen] = (short) partIndex;
            result[origLen + 1] = xOffset;
        }
        // Stores the result at the current lineIndex, so callers pass tempSegments[lineIndex] as
        // segment.
        tempSegments[this.lineIndex] = result;
    }
    
    // clearContent
    public final void clearContent()
    {
        this.partTexts = null;
        this.lineSegments = null;
        // topLine -1 makes the drawing methods return without drawing.
        this.topLine = -1;
    }
    
}
