/*
 * Static helpers over an Apache HttpClient response: they gather headers into a name-to-values
 * map, pick a download file name, open the body stream and split the Content-Type. The file name
 * starts from the URL's file= parameter, or the URL's path and query, and a quoted filename in
 * Content-Disposition replaces it. The body stream undoes gzip, deflate or Brotli content encoding
 * and otherwise returns the raw entity content.
 */
package org.gardavan.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.brotli.dec.BrotliInputStream;
import org.gardavan.base.exceptions.DydkRuntimeException;
import org.gardavan.base.lang.Pair;

/**
 * HttpResponse工具类
 *
 */
public abstract class HttpResponseHelper {
	/**
	 * Only a quoted name matches: filename="a.txt" gives a.txt, while an unquoted filename=a.txt
	 * finds nothing, so that header value is skipped.
	 */
	private static Pattern headerFileNamePattern = Pattern
			.compile(".*filename=\"([^\"]*)\".*");

	// 取得所有头
	public static Map<String, List<String>> convertHeaders(
			HttpResponse httpResponse) {
		// Keys are the header names exactly as received, so lookups are case-sensitive, and
		// repeated headers share one list in the order getAllHeaders returns them.
		Map<String, List<String>> results = new HashMap<String, List<String>>();
		for (Header header : httpResponse.getAllHeaders()) {
			List<String> list = results.get(header.getName());
			if (list == null) {
				list = new ArrayList<String>();
				results.put(header.getName(), list);
			}
			list.add(header.getValue());
		}
		return results;
	}

	/**
	 * 获取HttpResponse的HeaderValue
	 * 
	 * @param httpResponse
	 * @param header
	 * @return
	 */
	public static List<String> getHeaderValue(HttpResponse httpResponse,
			String header) {
		Header[] headers = httpResponse.getHeaders(header);
		if (headers == null) {
			return null;
		}
		List<String> values = new ArrayList<String>(headers.length);
		for (int i = 0; i < headers.length; i++) {
			values.add(headers[i].getValue());
		}
		return values;
	}

    /**
     * 获取文件名称
     * @param url
     * @param httpResponse
     * @return
     */
    public static String extractFileName(String url, HttpResponse httpResponse) {
        // The URL is parsed first, so a malformed URL throws even when the header would supply a
        // name.
        String fileName = extractFileNameFromUrl(url);
        List<String> values = getHeaderValue(httpResponse, "Content-Disposition");
        // Unlike the map overload, a missing header list here yields null rather than the
        // URL-derived name.
        if (values == null){
            return null;
        }
        String f = extractFileNameFromHeader(values);
        if (f != null){
            fileName = f;
        }
        return fileName;
    }

    /**
     * 获取文件名称
     * @param url
     * @param responseHeaders
     * @return
     */
    public static String extractFileName(String url, Map<String, List<String>> responseHeaders) {
        String fileName = extractFileNameFromUrl(url);
        // The lookup uses this exact spelling, so a header received as content-disposition in a
        // map built by convertHeaders is not found and the URL name is kept.
        List<String> values = responseHeaders.get("Content-Disposition");
        if (values == null){
            return fileName;
        }
        String f = extractFileNameFromHeader(values);
        if (f != null){
            fileName = f;
        }
        return fileName;
    }

	/**
	 * 从url中获取文件名称
	 * 
	 * @param url
	 * @return
	 */
	public static String extractFileNameFromUrl(String url) {
		try {
			URL u = new URL(url);
			String fileName = u.getFile();
			int inx = fileName.indexOf("file=");
			if (inx != -1) {
				fileName = fileName.substring(inx + 5);
				inx = fileName.indexOf("&");
				if (inx != -1) {
					fileName = fileName.substring(0, inx);
				}
				fileName = URLDecoder.decode(fileName, "utf-8");
			}
			return fileName;
		} catch (Throwable t) {
			throw new DydkRuntimeException(t);
		}
	}

	public static String extractFileNameFromHeader(List<String> values) {
		if (values == null) {
			return null;
		}
		// Values are tried in order and the first one with a quoted filename wins.
		for (String value : values) {
			int index = value.indexOf("filename=");
			if (index != -1) {
				Matcher matcher = headerFileNamePattern.matcher(value);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	/**
	 * 获取HttpResponse输入流
	 * 
	 * @param httpResponse
	 * @return
	 * @throws IOException
	 */
	public static InputStream getResponseStream(HttpResponse httpResponse)
			throws IOException {
		HttpEntity httpEntity = httpResponse.getEntity();
		// With no Content-Encoding header, the content is returned as is.
		if (httpEntity.getContentEncoding() == null) {
			return httpEntity.getContent();
		} else {
			String encoding = httpEntity.getContentEncoding().getValue();
			// Matching is exact and case-sensitive, so values such as GZIP or identity fall
			// through to the raw content at the end.
			if (encoding.equals("gzip")) {
				GzipDecompressingEntity entity = new GzipDecompressingEntity(
						httpEntity);
				return entity.getContent();
			} else if (encoding.equals("deflate")) {
				DeflateDecompressingEntity entity = new DeflateDecompressingEntity(
						httpEntity);
				return entity.getContent();
			} else if (encoding.equals("br")) {
				return new BrotliInputStream(httpEntity.getContent());
			}

		}
		return httpEntity.getContent();
	}

	/**
	 * 获取响应类型与编码
	 * 
	 * @param httpResponse
	 * @return
	 */
	public static Pair<String, String> getContentType(HttpResponse httpResponse) {
		// An entity without a Content-Type is taken as application/octet-stream.
		Header header = httpResponse.getEntity().getContentType();
		String contentType = header == null ? "application/octet-stream"
				: header.getValue();
		int index = contentType.indexOf(';');
		if (index != -1) {
			String cType = contentType.substring(0, index);
			// The charset is the value of the charset parameter, up to the next ';': "text/html;
			// format=x; charset=GBK; q=1" gives ("text/html", "GBK"). Without it the charset is
			// utf-8.
			index = StringUtils.indexOfIgnoreCase(contentType, "charset=", index + 1);
			if (index == -1){
			    return new Pair<>(cType, "utf-8");
            }else {
                return new Pair<>(cType, StringUtils.substringBefore(
                        contentType.substring(index + 8), ";").trim());
            }
		}
		// Without parameters the whole value is the type and the charset defaults, e.g.
		// application/json gives ("application/json", "utf-8").
		return new Pair<>(contentType, "utf-8");
	}

}
