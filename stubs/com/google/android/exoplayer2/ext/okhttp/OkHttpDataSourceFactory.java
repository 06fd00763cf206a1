/*
 * Stand-in for ExoPlayer's OkHttp extension, which no registry here serves. It is a small working
 * HttpDataSource.Factory with the members this library calls: its data sources make the real
 * requests through the given okhttp3.Call.Factory, so the app's client and cookie jar reach the
 * downloads.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

  private final Call.Factory callFactory;
  private final String userAgent;

  public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
  }

  @Override
  protected HttpDataSource createDataSourceInternal(
      HttpDataSource.RequestProperties defaultRequestProperties) {
    return new OkHttpDataSource(defaultRequestProperties);
  }

  private final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    private final RequestProperties requestProperties = new RequestProperties();
    private DataSpec dataSpec;
    private Response response;
    private InputStream body;
    private long bytesLeft;

    OkHttpDataSource(RequestProperties defaultRequestProperties) {
      super(/* isNetwork= */ true);
      requestProperties.set(defaultRequestProperties.getSnapshot());
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
      this.dataSpec = dataSpec;
      transferInitializing(dataSpec);
      Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
      for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet()) {
        request.header(header.getKey(), header.getValue());
      }
      for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
        request.header(header.getKey(), header.getValue());
      }
      // ExoPlayer's OkHttpDataSource also adds Accept-Encoding: identity unless the DataSpec sets
      // FLAG_ALLOW_GZIP; this stub adds no Accept-Encoding header and leaves that choice to
      // OkHttp, which asks for gzip itself when no Range header is set.
      if (userAgent != null) {
        request.header("User-Agent", userAgent);
      }
      if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
        String end =
            dataSpec.length == C.LENGTH_UNSET ? "" : "" + (dataSpec.position + dataSpec.length - 1);
        request.header("Range", "bytes=" + dataSpec.position + "-" + end);
      }
      RequestBody requestBody =
          dataSpec.httpBody == null ? null : RequestBody.create(dataSpec.httpBody, null);
      request.method(dataSpec.getHttpMethodString(), requestBody);
      try {
        response = callFactory.newCall(request.build()).execute();
      } catch (IOException e) {
        throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
      }
      int code = response.code();
      if (!response.isSuccessful()) {
        InvalidResponseCodeException e = new InvalidResponseCodeException(
            code, response.message(), response.headers().toMultimap(), dataSpec);
        closeResponse();
        throw e;
      }
      body = response.body().byteStream();
      // A server that ignores the Range header answers 200 with the whole resource.
      long skip = code == 200 ? dataSpec.position : 0;
      long contentLength = response.body().contentLength();
      if (dataSpec.length != C.LENGTH_UNSET) {
        bytesLeft = dataSpec.length;
      } else {
        bytesLeft = contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
      }
      transferStarted(dataSpec);
      try {
        while (skip > 0) {
          long skipped = body.skip(skip);
          if (skipped <= 0) {
            throw new IOException("Response ended before position " + dataSpec.position);
          }
          skip -= skipped;
        }
      } catch (IOException e) {
        throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
      }
      return bytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
      if (length == 0) {
        return 0;
      }
      if (bytesLeft == 0) {
        return C.RESULT_END_OF_INPUT;
      }
      int toRead = bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesLeft);
      int read;
      try {
        read = body.read(buffer, offset, toRead);
      } catch (IOException e) {
        throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
      }
      if (read == -1) {
        return C.RESULT_END_OF_INPUT;
      }
      if (bytesLeft != C.LENGTH_UNSET) {
        bytesLeft -= read;
      }
      bytesTransferred(read);
      return read;
    }

    @Override
    public void close() {
      if (response != null) {
        closeResponse();
        transferEnded();
      }
    }

    private void closeResponse() {
      response.close();
      response = null;
      body = null;
    }

    @Override
    public Uri getUri() {
      return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
      return response == null ? -1 : response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
      return response == null
          ? Collections.<String, List<String>>emptyMap()
          : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
      requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
      requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
      requestProperties.clear();
    }
  }
}
