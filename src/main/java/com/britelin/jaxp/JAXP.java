package com.britelin.jaxp;

import com.britelin.util.Executable;
import com.britelin.util.Executor;
import com.britelin.util.Future;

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
		 * Each call starts a new transformation on a pool thread that writes into the pipe. A
		 * separate thread is needed because a Java pipe can deadlock when one thread both writes
		 * and reads. The writer is closed in finally so the reader sees end of stream even after
		 * an error, which is reported only through the Future. Returns null if the pipe cannot be
		 * connected.
		 */
		public InputStream getInputStream() 
		{
      try
      {
    		PipedInputStream in=new PipedInputStream();
    		final PipedOutputStream out=new PipedOutputStream(in);
        Executor.Pool.execute(new Executable()
        {     	
          public void execute(Future F)
          {
            try
            {
              StreamResult r=new StreamResult(out);
    			    transform(r);
              F.setFinished(r);
            }
            catch (TransformerException E)
            {
              F.setError(E);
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
        return in;
      }
      catch (IOException e)
      {
      	return null;
      }
    }
    
		public Reader getReader() 
		{
      try
      {
    		PipedReader in=new PipedReader();
    		final PipedWriter out=new PipedWriter(in);
        Executor.Pool.execute(new Executable()
        {     	
          public void execute(Future F)
          {
            try
            {
              StreamResult r=new StreamResult(out);
    			    transform(r);
              F.setFinished(r);
            }
            catch (TransformerException E)
            {
              F.setError(E);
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
        return in;
      }
      catch (IOException e)
      {
        return null;
      }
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
