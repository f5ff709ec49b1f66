/*
 * Loads notification rules over one JDBC connection. The query is chosen by whether the request
 * has an org, and each row is mapped to a NotificationRule with its comma-separated addresses
 * split into a list. Any exception is logged and turned into a null result instead of being
 * thrown.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.NotificationRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the incident notification rules of yc_notification_rule; emails holds the addresses,
 * comma-separated.
 */
public class NotificationLSDAO {

	private static final Logger s_logger = LogManager.getLogger(NotificationLSDAO.class);

	private static final String SELECT_ALL_SQL = "SELECT * FROM yc_notification_rule";
	private static final String SELECT_BY_ORG_SQL = "SELECT * FROM yc_notification_rule WHERE org_id = ?";

	/**
	 * @return the rules of the request's org, or every rule when there is no org (an instance of
	 *         one organisation); null when they cannot be read
	 */
	public List<NotificationRule> selectAll(HttpServletRequest request) {
		Org org = CloudUtil.getOrg(request);
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(org != null ? SELECT_BY_ORG_SQL : SELECT_ALL_SQL)) {
			if (org != null) {
				// The org id fills the one placeholder only when SELECT_BY_ORG_SQL was chosen.
				statement.setInt(1, org.getOrgId());
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				List<NotificationRule> rules = new ArrayList<>();
				while (resultSet.next()) {
					rules.add(map(resultSet));
				}
				return rules;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the notification rules - " + ExceptionUtil.getDetails(e));
		}
		// This is reached only after a caught exception, so callers must tell null (failure) apart
		// from an empty list (no rules).
		return null;
	}

	private static NotificationRule map(ResultSet resultSet) throws Exception {
		NotificationRule rule = new NotificationRule();
		rule.setNotificationRuleId(resultSet.getInt("notification_rule_id"));
		rule.setOrgId(resultSet.getInt("org_id"));
		rule.setApp(resultSet.getString("app"));
		rule.setHost(resultSet.getString("host"));
		rule.setActive(resultSet.getBoolean("is_active"));
		List<String> emails = new ArrayList<>();
		String addresses = resultSet.getString("emails");
		if (addresses != null) {
			for (String email : addresses.split(",")) {
				// Entries are trimmed and blank ones from stray commas are skipped, so "a, ,b,"
				// gives [a, b]. A null column gives an empty list, not null.
				if (StringUtil.isValid(email.trim())) {
					emails.add(email.trim());
				}
			}
		}
		rule.setEmails(emails);
		return rule;
	}
}
