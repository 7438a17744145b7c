/*
 * Wraps the stream given to writeTo in a counting filter, so the parent entity writes its body
 * through it and each write reports the running byte total. Each writeTo call makes a new counter,
 * so each send counts from zero.
 */
package com.melletec.lib;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports to its listener how many bytes it has written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, mListener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener mListener;
		private long mTransferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			mListener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writing the whole slice to the wrapped stream keeps FilterOutputStream from
			// splitting it into single-byte writes.
			out.write(b, off, len);
			mTransferred += len;
			// A null listener is allowed; counting goes on without reports.
			if (mListener != null) {
				mListener.transferred(mTransferred);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			mTransferred++;
			if (mListener != null) {
				mListener.transferred(mTransferred);
			}
		}
	}
}
