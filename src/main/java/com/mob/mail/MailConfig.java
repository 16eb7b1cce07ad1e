/*
 * Holds the mail settings read from mail.properties. Every field is set once in the constructor
 * and only read back through getters: ParamUtils reads them for the request JSON, and HttpUtils
 * reads the two endpoint URLs.
 */
package com.mob.mail;

/**
 * 邮件配置类，用于存放邮件服务器配置
 */
class MailConfig {
    /**
     * 邮件服务器域名
     */
    private String mailServerHost;
    /**
     * 发送邮件的邮箱地址
     */
    private String fromAddress;
    /**
     * 发送邮件的邮箱密码
     */
    private String password;
    /**
     * 项目id
     */
    private String projectId;
    /**
     * 邮件发送接口地址
     */
    private String sendUrl;
    /**
     * 文件上传接口地址
     */
    private String uploadUrl;

    /**
     * Any argument is null when its property is absent, and nothing here checks for that.
     */
    MailConfig(String mailServerHost, String fromAddress, String password, String projectId, String sendUrl, String uploadUrl) {
        this.mailServerHost = mailServerHost;
        this.fromAddress = fromAddress;
        this.password = password;
        this.projectId = projectId;
        this.sendUrl = sendUrl;
        this.uploadUrl = uploadUrl;
    }

    String getMailServerHost() {
        return mailServerHost;
    }

    String getFromAddress() {
        return fromAddress;
    }

    String getPassword() {
        return password;
    }

    String getProjectId() {
        return projectId;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

}
