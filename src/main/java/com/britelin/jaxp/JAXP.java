package com.britelin.jaxp;

import com.britelin.util.Executable;
import com.britelin.util.Executor;
import com.britelin.util.Future;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class JAXP
{
	/**
	 * A StreamSource whose content is produced by running transformer on source; both fields must
	 * be set before a stream or reader is requested.
	 */
	public static class TransformerSource extends StreamSource
	{
		public Transformer transformer;
		public Source source;
		
		public TransformerSource(JAXP outer)
		{
		  super();
		}
		
		public void transform(Result result)throws TransformerException
		{
			transformer.transform(source,result);
		}
		
		/**
		 * The stream or reader starts its own transformation at its first read, on a pool thread that
		 * writes into the pipe, so a caller that asks for both and reads one runs one transformation,
		 * and a pipe that is never read holds no thread. A separate thread is needed because a Java
		 * pipe can deadlock when one thread both writes and reads. The writer is closed in finally so
		 * the reader sees end of stream even after an error, which is reported only through the
		 * Future.
		 */
		public InputStream getInputStream() 
		{
      final PipedOutputStream pipe=new PipedOutputStream();
      return new PipedInputStream()
      {
        boolean started;
        void start() throws IOException
        {
          if (!started)
          {
            started=true;
            pipe.connect(this);
            startTransform(new StreamResult(pipe), pipe);
          }
        }
        public synchronized int read() throws IOException
        {
          start();
          return super.read();
        }
        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
          start();
          return super.read(b, off, len);
        }
      };
    }
    
		public Reader getReader() 
		{
      final PipedWriter pipe=new PipedWriter();
      return new PipedReader()
      {
        boolean started;
        void start() throws IOException
        {
          if (!started)
          {
            started=true;
            pipe.connect(this);
            startTransform(new StreamResult(pipe), pipe);
          }
        }
        public synchronized int read() throws IOException
        {
          start();
          return super.read();
        }
        public synchronized int read(char[] b, int off, int len) throws IOException
        {
          start();
          return super.read(b, off, len);
        }
      };
    }

		void startTransform(final StreamResult r, final Closeable out)
		{
      Executor.Pool.execute(new Executable()
      {     	
        public void execute(Future future)
        {
          try
          {
    		    transform(r);
            future.setFinished(r);
          }
          catch (TransformerException e)
          {
            future.setError(e);
          }
          finally
          {
            try
            {
              out.close();
      			}
      			catch (IOException e){}
          }
      	}
      });
    }
    
		/**
		 * Content comes only from the transformation, so replacing the stream or reader is
		 * rejected.
		 */
		public void setInputStream(InputStream stream)
		{
			throw new UnsupportedOperationException();
		}
    
		public void setReader(Reader reader)
		{
			throw new UnsupportedOperationException();
		}
	}
}
