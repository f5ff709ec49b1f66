/*
 * Maps rows of the user table to User objects and back through JDBC, taking a new connection from
 * JDBCConnector for each call and closing it with try-with-resources. Lookups go through
 * selectOne, which binds one parameter and maps the first row with map. Updates go through update,
 * which binds its varargs in order. insert binds every column explicitly and writes the generated
 * key back into the User. User types are stored as enum names and dates as Timestamps, through the
 * name and timestamp helpers.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accounts, table user. Failures are logged and thrown as IllegalStateException.
 */
public class UserDAO {
	public static final Logger s_logger = LogManager.getLogger(UserDAO.class);

	/**
	 * The 24 columns here must stay in the same order as the 24 setters in insert, because the
	 * placeholders are filled by position.
	 */
	private static final String INSERT_USER_SQL = "INSERT INTO user (email, password, enterprise, phone_num, linkedin_id, "
			+ "stripe_customer_id, stripe_subscription_id, ft_stripe_subscription_id, hh_stripe_subscription_id, user_type, "
			+ "ft_user_type, hh_user_type, picture_url, name, twitter_user_id, google_user_id, cookie_id, "
			+ "newsletter_subscription, digest_subscription, gc_subscription_start_date, ft_subscription_start_date, "
			+ "is_verified, default_org_id, last_visited_org_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * @return the generated user_id.
	 */
	public int insert(User user) {
		// i runs from 1 to 24 in the column order of INSERT_USER_SQL, so a new column needs its
		// setter added at the matching position.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL, Statement.RETURN_GENERATED_KEYS)) {
			int i = 1;
			statement.setString(i++, user.getEmail());
			statement.setString(i++, user.getPassword());
			statement.setString(i++, user.getEnterprise());
			statement.setString(i++, user.getPhoneNum());
			statement.setString(i++, user.getLinkedinId());
			statement.setString(i++, user.getStripeCustomerId());
			statement.setString(i++, user.getStripeSubscriptionId());
			statement.setString(i++, user.getFtStripeSubscriptionId());
			statement.setString(i++, user.getHhStripeSubscriptionId());
			// A null type is written as SQL NULL. Otherwise the constant's name is written, and
			// map reads it back with UserType.lineantValueOf.
			statement.setString(i++, name(user.getUserType()));
			statement.setString(i++, name(user.getFtUserType()));
			statement.setString(i++, name(user.getHhUserType()));
			statement.setString(i++, user.getPictureURL());
			statement.setString(i++, user.getName());
			statement.setString(i++, user.getTwitterUserId());
			statement.setString(i++, user.getGoogleUserId());
			statement.setString(i++, user.getCookieId());
			statement.setBoolean(i++, user.isNewsletterSubscription());
			statement.setBoolean(i++, user.isDigestSubscription());
			// timestamp maps null to null, so an unset start date is stored as NULL and does not
			// fail.
			statement.setTimestamp(i++, timestamp(user.getGcSubscriptionStartDate()));
			statement.setTimestamp(i++, timestamp(user.getFtSubscriptionStartDate()));
			statement.setBoolean(i++, user.isVerified());
			// setInt binds a plain int, so insert never writes NULL into these two org columns.
			statement.setInt(i++, user.getDefaultOrgId());
			statement.setInt(i++, user.getLastVisitedOrgId());
			statement.executeUpdate();
			// Only the first generated key is read. It is set on the argument as well as returned,
			// so the caller's User object changes.
			try (ResultSet keys = statement.getGeneratedKeys()) {
				if (keys.next()) {
					user.setUserId(keys.getInt(1));
					return user.getUserId();
				}
			}
			// This throw lies inside the try, so the catch below logs it like any SQL error and
			// replaces it. Callers see only the fixed message; the details go to the log.
			throw new IllegalStateException("No user_id generated");
		} catch (Exception e) {
			s_logger.error("Failed to insert user - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the user");
		}
	}

	private static final String SELECT_BY_ID_SQL = "SELECT * FROM user WHERE user_id = ?";

	/**
	 * Returns null when no row has this id, because selectOne maps an empty result to null.
	 */
	public User select(int userId) {
		return selectOne(SELECT_BY_ID_SQL, userId);
	}

	private static final String SELECT_BY_EMAIL_SQL = "SELECT * FROM user WHERE email = ?";

	/**
	 * @return the user, or null when no account has this e-mail.
	 */
	public User selectByEmail(String email) {
		return selectOne(SELECT_BY_EMAIL_SQL, email);
	}

	private static final String SELECT_BY_COOKIE_ID_SQL = "SELECT * FROM user WHERE cookie_id = ?";

	/**
	 * Returns null when no row matches. If several rows share the cookie id, only the first one
	 * returned is mapped.
	 */
	public User selectByCookieId(String cookieId) {
		return selectOne(SELECT_BY_COOKIE_ID_SQL, cookieId);
	}

	private static final String UPDATE_PASSWORD_SQL = "UPDATE user SET password = ? WHERE user_id = ?";

	/**
	 * Stores the argument unchanged in the password column.
	 */
	public void updatePasswordByUserId(String password, int userId) {
		update(UPDATE_PASSWORD_SQL, password, userId);
	}

	private static final String UPDATE_COOKIE_ID_SQL = "UPDATE user SET cookie_id = ? WHERE user_id = ?";

	/**
	 * The parameters are userId first, but cookieId is passed first to update because it fills the
	 * SQL's first placeholder.
	 */
	public void updateCookieId(int userId, String cookieId) {
		update(UPDATE_COOKIE_ID_SQL, cookieId, userId);
	}

	private static final String UPDATE_NAME_SQL = "UPDATE user SET name = ? WHERE user_id = ?";

	public void updateNameByUserId(String name, int userId) {
		update(UPDATE_NAME_SQL, name, userId);
	}

	private static final String UPDATE_NAME_PASSWORD_PHONE_SQL = "UPDATE user SET name = ?, password = ?, phone_num = ? WHERE user_id = ?";

	public void updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
		// The values follow the placeholder order: name, password, phone, then the id. All three
		// columns change in one statement.
		update(UPDATE_NAME_PASSWORD_PHONE_SQL, name, password, phoneNum, userId);
	}

	private static final String UPDATE_LAST_VISITED_ORG_SQL = "UPDATE user SET last_visited_org_id = ? WHERE user_id = ?";

	public void updateLastVisitedOrgByUserId(int orgId, int userId) {
		update(UPDATE_LAST_VISITED_ORG_SQL, orgId, userId);
	}

	/**
	 * Binds value with setObject, so its runtime type (an Integer for ids, a String for e-mail or
	 * cookie) sets the SQL parameter type.
	 */
	private static User selectOne(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setObject(1, value);
			try (ResultSet resultSet = statement.executeQuery()) {
				// Any row after the first is ignored, and a missing row gives null rather than an
				// exception.
				return resultSet.next() ? map(resultSet) : null;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select user - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve User");
		}
	}

	/**
	 * Binds values to placeholders 1 to n in the order given, so callers must follow the SQL's
	 * order. The affected-row count is not checked, so updating a user_id that does not exist does
	 * nothing and raises no error.
	 */
	private static void update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update user - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}

	/**
	 * Reads each column by label, so it relies on SELECT * returning these names. An SQL NULL in
	 * an int or boolean column comes back as 0 or false, as JDBC defines.
	 */
	private static User map(ResultSet resultSet) throws Exception {
		User user = new User();
		user.setUserId(resultSet.getInt("user_id"));
		user.setEmail(resultSet.getString("email"));
		user.setPassword(resultSet.getString("password"));
		user.setEnterprise(resultSet.getString("enterprise"));
		user.setPhoneNum(resultSet.getString("phone_num"));
		user.setLinkedinId(resultSet.getString("linkedin_id"));
		user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
		user.setStripeSubscriptionId(resultSet.getString("stripe_subscription_id"));
		user.setFtStripeSubscriptionId(resultSet.getString("ft_stripe_subscription_id"));
		user.setHhStripeSubscriptionId(resultSet.getString("hh_stripe_subscription_id"));
		user.setUserType(UserType.lineantValueOf(resultSet.getString("user_type")));
		user.setFtUserType(UserType.lineantValueOf(resultSet.getString("ft_user_type")));
		user.setHhUserType(UserType.lineantValueOf(resultSet.getString("hh_user_type")));
		user.setPictureURL(resultSet.getString("picture_url"));
		user.setName(resultSet.getString("name"));
		user.setTwitterUserId(resultSet.getString("twitter_user_id"));
		user.setGoogleUserId(resultSet.getString("google_user_id"));
		user.setCookieId(resultSet.getString("cookie_id"));
		user.setNewsletterSubscription(resultSet.getBoolean("newsletter_subscription"));
		user.setDigestSubscription(resultSet.getBoolean("digest_subscription"));
		// getTimestamp returns null for SQL NULL; otherwise a Timestamp, which is a Date, so it
		// goes straight to the setter.
		user.setGcSubscriptionStartDate(resultSet.getTimestamp("gc_subscription_start_date"));
		user.setFtSubscriptionStartDate(resultSet.getTimestamp("ft_subscription_start_date"));
		user.setIsVerified(resultSet.getBoolean("is_verified"));
		user.setDefaultOrgId(resultSet.getInt("default_org_id"));
		user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
		return user;
	}

	/**
	 * Null-safe inverse of the lineantValueOf read in map: a null type gives null, and any other
	 * type gives its constant name.
	 */
	private static String name(UserType type) {
		return type != null ? type.name() : null;
	}

	/**
	 * A null date gives null. Otherwise the result is a Timestamp with the same epoch milliseconds
	 * as the Date.
	 */
	private static Timestamp timestamp(Date date) {
		return date != null ? new Timestamp(date.getTime()) : null;
	}
}
