/*
 * Fetches a URL on its own thread and keeps the whole body as bytes. Callers start it with fetch,
 * poll the volatile state until it reaches 2, 3 or 4, then read the body through getText.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads the contents of a URL on a background thread.
 */
public final class HttpFetcher extends Thread
{
    private String url;
    // 0 started, 1 connected, 2 done, 3 failed, 4 failed and closed
    public  volatile int state;

    private byte[] data = null;

    public final void fetch (String url)
    {
		this.url = url;
		state = 0;

		// run executes on the new thread, so the caller returns at once with state 0.
		new Thread (this).start();
	}

    public final void run()
    {
    	try
    	{
    		HttpFetcher param = this;

    		HttpConnection httpConn = null;
    		InputStream    input    = null;

            try
            {
    			httpConn = (HttpConnection) Connector.open (url, Connector.READ_WRITE);

    			httpConn.setRequestProperty ("X-Online-Host", "www.gateway.example:8008");

			// A non-OK response fails, as an exception does.
			if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
				param.state = 1;

                input = httpConn.openInputStream();

				int length;

				// A negative length means the size is unknown, so the array grows by one element
				// for each byte read.
				if ((length = (int) httpConn.getLength()) < 0) {
					param.data = new byte [0];
					int b;

					while ((b = input.read()) != -1) {
						param.data = GameUtils.resizeByteArray (param.data, param.data.length, 1);
						param.data[param.data.length - 1] = (byte) b;
					}

				} else {
					param.data = new byte [length];

					int len = 0, total = 0;

					// Reads repeat because a single read may return fewer bytes than requested.
					while (total != param.data.length && len != -1) {
						len = input.read (param.data, total, param.data.length - total);
						total += len;
					}
				}

				param.state = 2;
            } else {
				param.state = 3;
			}

        } catch (Exception e) {
			param.state = 3;
			param.data  = null;

		} finally {
			if (input    != null) input.close();
			if (httpConn != null) {
				httpConn.close();
				// Once the connection is closed, a failed fetch moves from state 3 to state 4.
				if (param.state == 3) param.state = 4;
			}

			System.gc();
		}
		}
		catch (IOException ioe)
		{
		}
	}

    public final String getText()
    {
		// A failure leaves data null, which gives an empty string; otherwise the decoded text is
		// trimmed.
		String text = GameUtils.decodeModifiedUtf8 (data);

    	if (text == null)
    		return "";
    	else
    		return text.trim();
    }

	static final char randomChar( char min, char max )
	{
		// The unsigned shift clears the sign bit, so the remainder lies in 0 to max - min and the
		// result in min to max inclusive.
		return (char)( min + (char)( ( GameUtils.random.nextInt() >>> 1 ) % ( max - min + 1 ) ) );
	}

}
