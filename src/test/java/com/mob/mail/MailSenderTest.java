/*
 * Tests MailSender end to end against a Python stub mail service that is started once for the
 * whole class and writes what it receives under FOLDER. Each test sends through MailSender or its
 * command-line entry and parses the JSON answer. It then uses the answer's data field to open the
 * matching .eml in the outbox folder and checks its headers, body and attachment bytes. Some tests
 * count entries in the uploads and outbox folders before and after a call to show that nothing was
 * uploaded or sent. One test swaps the static ParamUtils.mailConfig and restores it afterwards.
 */
package com.mob.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import com.alibaba.fastjson.JSONObject;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 通过 MailSender 走完每种发送方式，读回替身服务 stubs/mail_service.py 写出的 .eml
 */
class MailSenderTest {

    /**
     * Resolved against the working directory and handed to the stub through --folder; count and
     * mail read its outbox and uploads subfolders.
     */
    static final Path FOLDER = Path.of("target", "mail-service");
    static Process service;

    /**
     * JUnit gives each test a fresh directory, so tests may reuse file names such as a.txt.
     */
    @TempDir
    Path dir;

    /**
     * 在 mail.properties 指定的端口上启动替身服务，等它打印出第一行
     */
    @BeforeAll
    static void startService() throws Exception {
        service = new ProcessBuilder("python3", "stubs/mail_service.py", "--folder", FOLDER.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its first line, so no test connects before it is ready; if
        // the process exits silently, readLine returns null and startup carries on.
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
    }

    /**
     * 停止替身服务
     */
    @AfterAll
    static void stopService() {
        // Only asks the process to end; it does not wait for it to exit.
        service.destroy();
    }

    @Test
    void plainMailGoesToEveryRecipient() throws Exception {
        // The comma-separated recipient string ends up as two separate TO addresses.
        MimeMessage mail = mail(MailSender.sendMail("测试标题", "<p>正文</p>", "a@example.com,b@example.com"));
        assertEquals("测试标题", mail.getSubject());
        assertEquals("[a@example.com, b@example.com]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
        // Without a CC argument, the message has no Cc header, so getRecipients returns null.
        assertNull(mail.getRecipients(RecipientType.CC));
        assertEquals("<p>正文</p>", mail.getContent().toString().trim());
    }

    @Test
    void ccMailCopiesEveryCc() throws Exception {
        // The fourth argument is the CC list, split on commas like the recipients.
        MimeMessage mail = mail(MailSender.sendMail("t", "h", "a@example.com", "c@example.com,d@example.com"));
        assertEquals("[c@example.com, d@example.com]", Arrays.toString(mail.getRecipients(RecipientType.CC)));
    }

    @Test
    void localFilesAreUploadedAndAttached() throws Exception {
        Path one = file("one.txt", "第一个附件");
        // The CR LF pairs check that attachment bytes arrive unaltered, since assertAttached
        // compares raw bytes.
        Path two = file("two.bin", "\r\nsecond\r\n");
        // Part 0 is the body, so the two comma-joined files are expected at parts 1 and 2.
        MimeMessage mail = mail(MailSender.sendMail("t", "h", "a@example.com", "", one + "," + two));
        assertAttached(mail, 1, one);
        assertAttached(mail, 2, two);
    }

    @Test
    void remotePathIsPassedOnWithoutUpload() throws Exception {
        Path local = file("remote.txt", "held by the service");
        // The upload answer's data field is the path the service holds the file under.
        String remote = JSONObject.parseObject(HttpUtils.uploadFile(local.toFile())).getString("data");
        long uploads = count("uploads");
        // With the trailing false, the path is passed on as it stands; the unchanged upload count
        // below shows that nothing was re-uploaded.
        MimeMessage mail = mail(MailSender.sendMail("t", "h", "a@example.com", "", remote, false));
        assertEquals(uploads, count("uploads"));
        assertAttached(mail, 1, local);
    }

    @Test
    void commandLineTakesAttachmentAndCcInEitherOrder() throws Exception {
        Path attachment = file("cli.txt", "命令行附件");
        // With four arguments, the fourth is the attachment; the five-argument call adds the CC
        // after it.
        MimeMessage onlyFile = mail(runMain("标题", "内容", "a@example.com", attachment.toString()));
        assertNull(onlyFile.getRecipients(RecipientType.CC));
        assertAttached(onlyFile, 1, attachment);
        MimeMessage mail = mail(runMain("标题", "内容", "a@example.com", attachment.toString(), "c@example.com"));
        assertEquals("[c@example.com]", Arrays.toString(mail.getRecipients(RecipientType.CC)));
        assertAttached(mail, 1, attachment);
    }

    @Test
    void missingLocalFileFailsBeforeAnythingIsSent() throws Exception {
        Path present = file("present.txt", "x");
        long uploads = count("uploads");
        long sent = count("outbox");
        // The missing file sits between two present ones, and the unchanged counts show that
        // neither upload nor send happened, not even for the first file.
        assertThrows(FileNotFoundException.class, () -> MailSender.sendMail("t", "h", "a@example.com", "",
                present + "," + dir.resolve("absent.txt") + "," + present));
        assertEquals(uploads, count("uploads"));
        assertEquals(sent, count("outbox"));
    }

    @Test
    void unreachableServiceFailsTheSendAndTheUpload() throws Exception {
        MailConfig config = ParamUtils.mailConfig;
        int port;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening, so
        // connections to it are expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/mail/";
        ParamUtils.mailConfig = new MailConfig("h", "f", "p", "i", url + "send", url + "upload");
        try {
            // Both the plain send and the attachment upload surface the failed connection as
            // UncheckedIOException.
            assertThrows(UncheckedIOException.class, () -> MailSender.sendMail("t", "h", "a@example.com"));
            Path file = file("a.txt", "x");
            assertThrows(UncheckedIOException.class, () -> MailSender.sendMail("t", "h", "a@example.com", "", file.toString()));
        } finally {
            // Restoring the config keeps later tests pointed at the running stub.
            ParamUtils.mailConfig = config;
        }
    }

    /**
     * 在临时目录里写一个文件
     */
    Path file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * 替身服务某个目录下的条目数
     */
    static long count(String sub) throws Exception {
        String[] entries = FOLDER.resolve(sub).toFile().list();
        // The subfolder does not exist until the stub first writes into it, and list then returns
        // null, counted as 0.
        return entries == null ? 0 : entries.length;
    }

    /**
     * 按服务的应答读回它写出的 .eml
     */
    static MimeMessage mail(String answer) throws Exception {
        JSONObject res = JSONObject.parseObject(answer);
        // The raw answer is the failure message, so a non-200 reply shows what the service said.
        assertEquals("200", res.getString("status"), answer);
        try (InputStream in = Files.newInputStream(FOLDER.resolve("outbox").resolve(res.getString("data")))) {
            // A session built from empty properties is only used for parsing the stored file here.
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    /**
     * 第 index 个部分是带着原名和原字节的附件
     */
    static void assertAttached(MimeMessage mail, int index, Path file) throws Exception {
        Part part = ((Multipart) mail.getContent()).getBodyPart(index);
        assertEquals(file.getFileName().toString(), part.getFileName());
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
        }
    }

    /**
     * 运行命令行入口，返回它打印的服务应答
     */
    static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // UTF-8 with autoflush lets the Chinese text round-trip, and finally restores System.out
        // even if main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            MailSender.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
