/*
 * Writer side of a byte pipe: each write hands bytes to the connected PipedInputStream's receive
 * while holding the sink's lock, so a write blocks while the pipe buffer is full. connect links
 * both ends from either side. close only clears open and wakes the reader, so the reader sees end
 * of stream once the buffer is empty.
 */
package java.io;

public class PipedOutputStream extends OutputStream {
    
    PipedInputStream sink;
    
    boolean open;
    
    public PipedOutputStream(PipedInputStream snk) throws IOException { 
        this();
        connect(snk);
    }

    public PipedOutputStream() { }
    
    public synchronized void connect(PipedInputStream snk) throws IOException { 
        if (sink != null) {
            throw new IOException("Already connected");
        }
        sink = snk;
        if (sink.source == null) {
            sink.connect(this);
        }
        open = true;
    }
    
    public void write(int b) throws IOException { 
        // open is checked before and again after taking the sink lock, because close may run while
        // this thread waits for that lock.
        checkWrite();
        synchronized(sink) {
            checkWrite();
            sink.receive(b);
        }
    }
    
    public void write(byte [] b, int off, int len) throws IOException {  
        if ((b.length - off < len) || (off < 0) || (len < 0)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) return;
        checkWrite();
        synchronized(sink) {
            checkWrite();
            sink.receive(b, off, len);
        }
    }
    
    public synchronized void flush() throws IOException { } 
    
    public void close() throws IOException {
        synchronized(sink) {
            open = false;
            sink.notifyAll();
        }
    }
    
    private void checkWrite() throws IOException {
        if (!open) {
            throw new IOException((sink == null) ? "Pipe not opened" : "Pipe closed");
        }
    }
}
