/*
 * Wraps an OkHttp response body, passing its type and length through and counting bytes as they
 * are read. Each read reports the running total, the wrapped length and whether the end of the
 * stream was reached to a ProgressListener.
 */
package com.talnevo.update;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

//下载时通过ProgressListener报告已读字节数
public class ProgressResponseBody extends ResponseBody {
	private final ResponseBody body;
	private final ProgressListener listener;
	private BufferedSource source;

	public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}
	@Override
	public MediaType contentType() {
		return body.contentType();
	}
	@Override
	public long contentLength() {
		return body.contentLength();
	}
	@Override
	public BufferedSource source() {
		// The wrapped source is built only once, so the count belongs to a single stream.
		if (source == null) {
			source = Okio.buffer(new ForwardingSource(body.source()) {
				long current = 0L;
				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long n = super.read(sink, byteCount);
					// A result of -1 marks the end of the stream and adds nothing, so the final
					// call repeats the total with done set to true.
					current += n != -1 ? n : 0;
					listener.onProgress(current, contentLength(), n == -1);
					return n;
				}
			});
		}
		return source;
	}
}
