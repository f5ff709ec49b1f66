package com.renvalor.yccloud.servlet;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.URLBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Team invitations; so far only the invitation e-mail. Its link leads to INVITATION_PAGE, where
 * YCCloudAddTeamMemberServlet.getMessage accepts the invitation.
 */
@SuppressWarnings("serial")
public class YCCloudInvitationAcceptedServlet extends HttpServlet {

	public static final String INVITATION_PAGE = "yc-invitation-accepted.jsp";

	/**
	 * Mails the invitation link: the user and org ids encrypted as getMessage decrypts them, and
	 * isUs=isUs (what YCCloudAddTeamMemberServlet.isUserSet looks for) when the user already has a
	 * password. Failures are thrown to the caller.
	 *
	 * @param isUserSet "t" when the user has a password
	 */
	public static void sendInvitationLink(String email, String name, int userId, HttpServletRequest request, String inviterEmail,
			int orgId, String isUserSet, String teamName) throws Exception {
		StringBuilder link = new StringBuilder(URLBuilder.urlPrefix(request)).append("/").append(INVITATION_PAGE)
				.append("?id=").append(encrypt(userId)).append("&orgId=").append(encrypt(orgId));
		if ("t".equals(isUserSet)) {
			link.append("&isUs=isUs");
		}
		String subject = inviterEmail + " invited you to the team " + teamName;
		StringBuilder body = new StringBuilder("Hello ").append(name != null ? SecurityUtil.forHtmlContent(name) : "Friend").append(",<br/><br/>")
				.append(SecurityUtil.forHtmlContent(inviterEmail)).append(" invited you to join the team ").append(SecurityUtil.forHtmlContent(teamName))
				.append(". <a href=\"").append(link).append("\">Accept the invitation</a>.<br/><br/>")
				.append(EmailSender.buildEmailSignature("Example Team"));
		EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
	}

	private static String encrypt(int id) {
		return URLEncoder.encode(CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(id), "AES_SECRET_KEY_PLACEHOLDER")),
				StandardCharsets.UTF_8);
	}
}
