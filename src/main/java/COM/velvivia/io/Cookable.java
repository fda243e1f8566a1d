package COM.velvivia.io;

/** A stream that can perform line editing and echoing of its input. */
public interface Cookable {
    /** Sets the streams "raw" state. In the stream is in the "raw" state, it performs no special character handling on incoming bytes; otherwise, it handles the incoming bytes as keystrokes and provides some editing.  For example, when it receives a Backspace (ASCII 8), it erases the most recently-received character from the buffer.</br>
    The default setting is "not raw".
    @param b true indicates the stream is "raw" */
    public void setRaw(boolean b);

    /** Returns whether the stream is in the "raw" state. If the stream is in the "raw" state, it does not handle the incoming bytes as keystrokes; otherwise, it handles the incoming bytes as keystrokes.
    @return true indicates the stream is "raw" */
    public boolean getRaw();

    /////////////////////////////////////////////////////////////////////////
    /** Sets whether the stream echoes input received from the wire.
    @param b true indicates stream echos input. */
    public void setEcho(boolean b);

    /** Returns whether the stream echoes input received from the wire.
    @return true indicates the stream echos input. */
    public boolean getEcho();
}
