/*
 * Sends an emergency message by SMTP email, and hands the emergency to NorvivexEmergencySender
 * whenever the email cannot be built or sent. sendEmergency looks for SMTP settings in the current
 * user's config, then the current channel's, then the server's mcgw_config. It parses them with
 * Gson into EmailConfig and builds a MIME message with one text body part. The returned Observable
 * connects and sends only when subscribed, on the IO scheduler; a send error shows a toast and
 * moves the observer to the fallback sender. The multipart and session fields are replaced on each
 * qualifying call.
 */
package com.norvivex.flex.features.emergency.base

import android.content.Context
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.R
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.user.UserManager

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Properties

import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Session
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Emails text to toAddress over SMTP. When there is no email config or recipient, or building the
 * message fails, the emergency goes to NorvivexEmergencySender instead.
 */
class EmailEmergencySender(
        private val context: Context,
        private val toAddress: String?,
        private val text: String) : EmergencySender {

    /**
     * Both are rebuilt on each sendEmergency call that has a config and a recipient. The send step
     * reads the session field when it runs, not when the message was built.
     */
    private var multipart: Multipart? = null
    private var session: Session? = null
    /**
     * Fallback used when the config or recipient is missing, on parse and address errors, and on
     * SMTP failures.
     */
    private val norvivexEmergencySender = NorvivexEmergencySender()
    @Suppress("SpellCheckingInspection")


    /**
     * Sample Gmail config
     * {
     * "smtp_settings":{
     * "smtp_enabled":true,                            - is email enabled?;
     * "password":"<password>",                        - email password;
     * "host":"smtp.gmail.com",                        - smtp server, usually smtp. after "@", for example host for mail user@mail.example = smtp.mail.example;
     * "login":"<login>",                              - email login for auth;
     * "address":"<address>",                          - email address for auth;
     * "port":465                                      - common port
     * }
     * }
     */
    override fun sendEmergency(type: EmergencyEventType): Observable<EmergencyEventType> {
        // Only exceptions thrown while reading config and building the message reach the catches
        // below. Errors inside the Observable's map step are handled by onErrorResumeNext instead.
        try {
            val gson = GsonBuilder().create()
            var emailConfig: EmailConfig?
            // a blank user config falls back to the channel config
            val stringConfig = ServiceManagers.get<UserManager>()?.currentUser?.getConfig(MCGW_CONFIG_EMAIL)
                    ?.takeUnless { it.isBlank() } ?:
                    ServiceManagers.get<ChannelManager>()?.currentChannel?.getConfig(MCGW_CONFIG_EMAIL)
            // Neither the user nor the channel has an email config, so the server's mcgw_config is
            // read, with its settings under the "email" key. Malformed JSON there goes to the
            // fallback sender.
            if (stringConfig.isNullOrBlank()) {
                try {
                    // mcgw_config is parsed as McgwConfig, whose email field holds the SMTP
                    // settings directly, with no smtp_settings wrapper.
                    val stringMcgwConfig = ServiceManagers.get<ServerConfigManager>()?.getConfig(
                            MCGW_CONFIG)

                    if (!stringMcgwConfig.isNullOrBlank()) {
                        emailConfig = gson.fromJson(stringMcgwConfig, McgwConfig::class.java)?.email
                    } else {
                        // With no config anywhere, emailConfig stays null, which leads to the
                        // toast and the fallback below.
                        emailConfig = null
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    return norvivexEmergencySender.sendEmergency(type)
                }
            } else {
                // User and channel configs nest the settings under smtp_settings. A missing key
                // gives a null emailConfig, and malformed JSON is caught below and sent to the
                // fallback.
                emailConfig = gson.fromJson(stringConfig, AddressConfig::class.java).smtpSettings
            }

            // Both a parsed config and a non-blank recipient are required; otherwise the user sees
            // a toast and the fallback sender is used.
            if (emailConfig != null && !toAddress.isNullOrBlank()) {
                val fromEmail = emailConfig.address
                val fromUsername = emailConfig.login
                val fromEmailPassword = emailConfig.password
                val emailSMTPServer = emailConfig.host
                val emailSMTPPort = emailConfig.port
                multipart = MimeMultipart()
                // These properties make JavaMail open the SMTP connection through an SSL socket
                // factory on the configured port, with no fallback to a plain socket. They also
                // make it close without waiting for the server's reply to QUIT.
                session = with(Properties()) {
                    setProperty("mail.transport.protocol", "smtp")
                    put("mail.smtp.auth", "true")
                    @Suppress("SpellCheckingInspection")
                    put("mail.smtp.socketFactory.port", emailSMTPPort)
                    put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                    put("mail.smtp.socketFactory.fallback", "false")
                    setProperty("mail.smtp.quitwait", "false")
                    Session.getInstance(this)
                }

                val mailInstance = MimeMessage(session)
                mailInstance.setSender(InternetAddress(fromEmail))
                mailInstance.subject = "EMERGENCY!"
                if (toAddress.indexOf(',') > 0) {
                    mailInstance.setRecipients(Message.RecipientType.TO, InternetAddress.parse(
                            toAddress))
                } else {
                    mailInstance.setRecipient(Message.RecipientType.TO, InternetAddress(toAddress))
                }
                val bodyPart = MimeBodyPart()
                bodyPart.setText(text)
                multipart?.addBodyPart(bodyPart)
                mailInstance.setContent(multipart)

                // Nothing is sent until subscription. The transport is closed in finally even when
                // connect or send throws, and that error then flows downstream.
                return Observable.just(type)
                        .subscribeOn(Schedulers.io())
                        .map {
                            val transport = session?.transport
                            try {
                                transport?.connect(emailSMTPServer, emailSMTPPort, fromUsername,
                                        fromEmailPassword)
                                transport?.sendMessage(mailInstance, mailInstance.allRecipients)
                            } finally {
                                transport?.close()
                            }

                            it
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorResumeNext(ObservableSource<EmergencyEventType> { observer ->
                            Toast.makeText(context, R.string.panic_call_email_wrong,
                                    Toast.LENGTH_LONG).show()
                            // This runs after observeOn, so errors from the send arrive on the
                            // main thread, where the toast is shown. The original observer then
                            // receives the fallback sender's results.
                            norvivexEmergencySender.sendEmergency(type).subscribe(observer)
                        })
            } else {
                Toast.makeText(context, R.string.panic_call_email_wrong,
                        Toast.LENGTH_LONG).show()
                // The fallback's Observable is returned as is, so the caller subscribes to it
                // directly.
                return norvivexEmergencySender.sendEmergency(type)
            }
        } catch (ex: AddressException) {
            // AddressException is a subclass of MessagingException, so it is caught first. Every
            // case here ends in the fallback send below.
            ex.printStackTrace()
        } catch (ex: MessagingException) {
            ex.printStackTrace()
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        }

        // Reached after an address, messaging or config parsing error while building the message.
        return norvivexEmergencySender.sendEmergency(type)
    }

    /**
     * Gson fills these by serialized name. Because every parameter has a default, a key absent
     * from the JSON keeps its default, such as port 0.
     */
    data class EmailConfig(@SerializedName("password")
                           var password: String = "",
                           @SerializedName("address")
                           var address: String = "",
                           @SerializedName("port")
                           var port: Int = 0,
                           @SerializedName("host")
                           var host: String = "",
                           @SerializedName("login")
                           var login: String = "",
                           @SerializedName("smtp_enabled")
                           var smtp_enabled: Boolean = false)

    /**
     * Shape of the user and channel email config: {"smtp_settings": {...}}.
     */
    inner class AddressConfig(@SerializedName("smtp_settings")
                              var smtpSettings: EmailConfig? = null)

    /**
     * Shape of the server mcgw_config; only its email object is read.
     */
    inner class McgwConfig {
        var email: EmailConfig? = null
    }

    companion object {
        /**
         * Key for ServerConfigManager.getConfig. MCGW_CONFIG_EMAIL is the key used for user and
         * channel configs.
         */
        private val MCGW_CONFIG = "mcgw_config"
        private val MCGW_CONFIG_EMAIL = "email"
    }

}
