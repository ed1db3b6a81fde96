/*
 * Builds and sends one plain-text message. Callers set the recipients, sender, subject and body,
 * then call send, which opens a fresh session that logs in with the constructor's user and
 * password and hands the message to Transport. setTo must be called before send, because send
 * reads the length of the array.
 */
package mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one text mail over SMTP with the given login. Host and port come from the system
 * properties mail.smtp.host and mail.smtp.port; port 465 (the default) uses SSL, any other port
 * plain SMTP.
 */
public class Mail {
    private final String user;
    private final String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void send() throws Exception {
        // SSL depends only on this string being exactly "465"; any other value, such as "587",
        // sends over plain SMTP.
        String port = System.getProperty("mail.smtp.port", "465");
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", port);
        // With auth on, the session asks the Authenticator below for the stored user and password.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(port)));
        // Session.getInstance builds a new session with these properties on every send, rather
        // than sharing the default session.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        // Each recipient string becomes one InternetAddress, in the order given.
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addresses[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addresses);
        msg.setSubject(subject);
        msg.setText(body);
        msg.setSentDate(new Date());
        // Transport.send connects, sends and closes in one call; any failure reaches the caller
        // through send's throws clause.
        Transport.send(msg);
    }
}
