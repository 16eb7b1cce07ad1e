/*
 * Builds the JSON request body for the send endpoint and owns the shared mailConfig, which a
 * static initializer loads once from the classpath resource mail.properties. The four-argument
 * getParam fills sender, title, projectId and html, a sendConfig object with host and password, a
 * recipients array and, when cc is not blank, a cc array. The six-argument form adds a filePaths
 * array. It holds either the given paths as they are or, for local paths, the values the upload
 * endpoint returns after uploadFiles sends each file through HttpUtils.uploadFile.
 */
package com.mob.mail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 封装相关参数处理方法及邮件配置
 */
class ParamUtils {

    static MailConfig mailConfig;

    static {
        Properties p = new Properties();
        InputStream in = null;
        String fileName = "mail.properties";
        try {
            in = MailSender.class.getClassLoader().getResourceAsStream(fileName);
            p.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A key missing from the file comes back as null and is stored as null in the config.
        String mailServerHost = p.getProperty("mailServerHost");
        String fromAddress = p.getProperty("fromAddress");
        String password = p.getProperty("password");
        String projectId = p.getProperty("projectId");
        String sendUrl = p.getProperty("sendUrl");
        String uploadUrl = p.getProperty("uploadUrl");
        mailConfig = new MailConfig(mailServerHost, fromAddress, password, projectId, sendUrl, uploadUrl);
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static JSONObject getParam(String title, String html, String recipients, String cc) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sender", mailConfig.getFromAddress());
        jsonObject.put("title", title);
        jsonObject.put("projectId", mailConfig.getProjectId());
        jsonObject.put("html", html);
        JSONObject sendConfig = new JSONObject();
        sendConfig.put("host", mailConfig.getMailServerHost());
        sendConfig.put("password", mailConfig.getPassword());
        jsonObject.put("sendConfig", sendConfig);
        JSONArray sends = new JSONArray();
        sends.addAll(Arrays.asList(recipients.split(",")));
        jsonObject.put("recipients", sends);
        // A cc of only spaces adds no cc key at all.
        if (StringUtils.isNotBlank(cc.trim())) {
            JSONArray ccs = new JSONArray();
            ccs.addAll(Arrays.asList(cc.split(",")));
            jsonObject.put("cc", ccs);
        }
        return jsonObject;
    }


    static JSONObject getParam(String title, String html, String recipients, String cc, String filePaths, boolean isLocalFilePath) throws IOException {
        JSONObject jsonObject = getParam(title, html, recipients, cc);
        // When filePaths is null or empty, the body stays exactly as the four-argument form built
        // it; unlike cc, a string of only spaces still gets split and used.
        if (filePaths != null && !"".equals(filePaths)) {
            JSONArray paths = new JSONArray();
            if (isLocalFilePath) {
                // Uploads happen here, before the send request is made, so any upload failure
                // throws IOException and no mail is sent.
                paths.addAll(uploadFiles(filePaths.split(",")));
            } else {
                paths.addAll(Arrays.asList(filePaths.split(",")));
            }
            jsonObject.put("filePaths", paths);
        }
        return jsonObject;
    }

    private static List<String> uploadFiles(String[] pathArr) throws IOException {
        // 先检查所有文件是否存在
        for (String path : pathArr) {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path + " not found");
            }
        }
        // 上传文件，收集服务器返回的data
        List<String> list = new ArrayList<>();
        for (String path : pathArr) {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path + " not found");
            }
            // Each upload response is parsed as JSON. Status "200" stores its data string as the
            // attachment path; otherwise data, or msg when data is absent, goes into the
            // IOException, and files already uploaded stay uploaded.
            String s = HttpUtils.uploadFile(file);
            JSONObject res = JSONObject.parseObject(s);
            String status = res.getString("status");
            if ("200".equals(status)) {
                String data = res.getString("data");
                list.add(data);
            } else if (res.containsKey("data")) {
                String data = res.getString("data");
                throw new IOException(path + " upload failed, cause:" + data);
            } else {
                String msg = res.getString("msg");
                throw new IOException(path + " upload failed, cause:" + msg);
            }
        }
        return list;
    }
}
