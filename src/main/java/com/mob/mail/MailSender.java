package com.mob.mail;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * 邮件发送客户端
 */
public class MailSender {

    /**
     * Arguments are title, body and recipients, then up to two optional ones in either order. The
     * one containing "@" is taken as cc.
     */
    public static void main(String[] args) throws IOException {
        // 简单的main，用于命令行使用
        if (args.length < 3) {
            System.out.println("参数不足: 邮件标题 内容 发送地址 抄送地址(可选) 附件路径(可选)");
            System.out.println("注意:发送地址,抄送地址和附件可以写多个,使用逗号隔开");
            System.exit(1);
        }

        String subjectName = args[0];
        String mailContent = args[1];
        String address = args[2];
        String ccAddress = "";
        String filePaths = "";
        // With four arguments, e.g. title body recipients report.pdf, the fourth lacks "@", so it
        // becomes the attachment path and cc stays empty.
        if (args.length == 4) {
            if (args[3].contains("@")) {
                ccAddress = args[3];
            } else {
                filePaths = args[3];
            }
        }

        // With five arguments, if the fourth contains "@" it is cc and the fifth is the paths.
        // Otherwise they swap roles.
        if (args.length == 5) {
            if (args[3].contains("@")) {
                ccAddress = args[3];
                filePaths = args[4];
            } else {
                filePaths = args[3];
                ccAddress = args[4];
            }
        }

        if (args.length > 5) {
            System.out.println("参数过多: 邮件标题 内容 发送地址 抄送地址(可选) 附件路径(可选)");
            System.out.println("注意:发送地址,抄送地址和附件可以写多个,使用逗号隔开");
            System.exit(1);
        }

        // Attachments go through the overload that uploads local files first. Without them no
        // upload happens.
        if (StringUtils.isNotBlank(filePaths)) {
            System.out.println(MailSender.sendMail(subjectName, mailContent, address, ccAddress, filePaths));
        } else {
            System.out.println(MailSender.sendMail(subjectName, mailContent, address, ccAddress));
        }
    }

    /**
     * 发送邮件，该接口不带抄送和附件功能
     *
     * @param title       邮件标题
     * @param html        邮件内容
     * @param recipients  收件人地址
     * @return 服务器响应报文所转换的字符串
     */
    public static String sendMail(String title, String html, String recipients) {
        // An empty cc leaves the cc field out of the request.
        String param = ParamUtils.getParam(title, html, recipients, "").toJSONString();
        return HttpUtils.sendPost(param);
    }

    /**
     * 带抄送的邮件发送方法
     *
     * @param title       邮件标题
     * @param html        邮件内容
     * @param recipients  收件人地址，多个使用逗号分隔
     * @param cc          抄送人地址，可以使用逗号分隔多个地址
     * @return 服务器响应报文所转换的字符串
     */
    public static String sendMail(String title, String html, String recipients, String cc) {
        String param = ParamUtils.getParam(title, html, recipients, cc).toJSONString();
        return HttpUtils.sendPost(param);
    }

    /**
     * 带抄送和附件，并且可选择附件类型的邮件发送方法
     *
     * @param title         邮件标题
     * @param html          邮件内容
     * @param recipients    收件人地址，多个使用逗号分隔
     * @param cc            抄送人地址，可以使用逗号分隔多个地址
     * @param filePaths     附件路径
     * @param isLocalFilePath 是否是本地文件路径，如果为true，该方法会自动上传本机路径所指向的本机文件并发送，为false则可以直接将传入的远程路径填入邮件
     * @return 服务器响应报文所转换的字符串
     * @throws IOException if an I/O error occurs.
     */
    public static String sendMail(String title, String html, String recipients, String cc, String filePaths, boolean isLocalFilePath) throws IOException {
        // With isLocalFilePath false the paths are sent as given, without any upload.
        String param = ParamUtils.getParam(title, html, recipients, cc, filePaths, isLocalFilePath).toJSONString();
        return HttpUtils.sendPost(param);
    }

    /**
     * 带抄送和附件的邮件发送方法，该方法会自动上传附件路径所表示的本机文件
     *
     * @param title       邮件标题
     * @param html        邮件内容
     * @param recipients  收件人地址，多个使用逗号分隔
     * @param cc          抄送人地址，可以使用逗号分隔多个地址
     * @param filePaths   本机文件路径列表，该方法会自动上传这些路径所指向的本机文件，并发送，多个路径使用逗号分隔
     * @return 服务器响应报文所转换的字符串
     * @throws IOException if an I/O error occurs.
     */
    public static String sendMail(String title, String html, String recipients, String cc, String filePaths) throws IOException {
        String param = ParamUtils.getParam(title, html, recipients, cc, filePaths, true).toJSONString();
        return HttpUtils.sendPost(param);
    }

}
