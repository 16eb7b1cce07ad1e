/*
 * Sends HTTP POST requests to the two endpoints in ParamUtils.mailConfig: a multipart upload of
 * one file, and a JSON body for sending mail. Both return the response body as a UTF-8 string.
 * Each public method builds a fresh default client and a request, then passes both to getResponse.
 * getResponse executes the request and reads the entity, then in its finally block releases the
 * connection and closes the client, so a client never outlives one call. An IOException from
 * executing or reading is rethrown unchecked; one from closing is only printed.
 */
package com.mob.mail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * http请求客户端工具类
 */
class HttpUtils {

    /**
     * 上传文件，返回响应体
     *
     * @param file 要上传的文件
     * @return 服务器响应报文所转换的字符串
     */
    static String uploadFile(File file) {
        // A new client is made for every call, and getResponse closes it, so it must not be used
        // after this method returns.
        CloseableHttpClient httpclient = HttpClients
                .createDefault();
        // The first read of ParamUtils.mailConfig runs ParamUtils's static initializer, which
        // loads mail.properties before this URL is read.
        HttpPost httpPost = new HttpPost(ParamUtils.mailConfig.getUploadUrl());
        // The file is sent under the form field "file" as octet-stream, with its own name as the
        // filename.
        HttpEntity httpEntity = MultipartEntityBuilder
                .create()
                .addPart("file", new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, file.getName())).build();
        httpPost.setEntity(httpEntity);
        return getResponse(httpclient, httpPost);
    }

    /**
     * 发送邮件，返回响应体
     *
     * @param param 请求参数
     * @return 服务器响应报文所转换的字符串
     */
    static String sendPost(String param) {
        CloseableHttpClient httpclient = HttpClients
                .createDefault();
        // 创建httpPost
        HttpPost httpPost = new HttpPost(ParamUtils.mailConfig.getSendUrl());
        httpPost.setHeader("Content-type", "application/json; charset=utf-8");
        StringEntity stringEntity = new StringEntity(param, Charset.forName("UTF-8"));
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return getResponse(httpclient, httpPost);
    }

    /**
     * 由httpclient对象，httpRequetBase对象，组装该对象的方法体，得到返回响应体存入字符串内部的最终字符串结果
     */
    private static String getResponse(CloseableHttpClient httpclient, HttpRequestBase httpRequestBase) {
        CloseableHttpResponse response;
        // Starts empty so that a response with no entity returns "" rather than null.
        String responseContent = "";
        try {
            // 执行请求
            response = httpclient.execute(httpRequestBase);
            // 获取响应实体
            HttpEntity entityResponse = response.getEntity();
            if (entityResponse != null) {
                responseContent = EntityUtils.toString(entityResponse, "utf-8");
            }
        } catch (IOException e) {
            // Wrapping lets callers skip declaring IOException; the finally block still releases
            // and closes before this propagates.
            throw new UncheckedIOException(e);
        } finally {
            // 释放资源
            // 释放链接
            httpRequestBase.releaseConnection();
            // Closing has its own try so that a close failure neither replaces the response nor
            // hides an exception already thrown.
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseContent;
    }

}
