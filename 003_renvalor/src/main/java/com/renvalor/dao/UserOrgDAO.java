/*
 * Reads and writes org memberships. Every read runs a query built on JOINED_SQL through
 * selectOrgs, which turns each row into an Org wrapping that row's UserOrg; selectUserOrgs unwraps
 * them for callers that want memberships only. Single-result methods take the first list element,
 * or null when the list is empty, so which row they pick depends on the query's ORDER BY. Inserts,
 * updates and deletes all go through update, which binds its varargs in order.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Org memberships, table user_org, read joined with user (name, email) and org. Failures are
 * logged and thrown as IllegalStateException.
 */
public class UserOrgDAO {
	public static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

	/**
	 * Ends with a space so that the WHERE clauses appended below form valid SQL. The joins are
	 * inner joins, so a membership whose user or org row is missing never appears in a result.
	 */
	private static final String JOINED_SQL = "SELECT uo.user_id, uo.org_id, uo.is_admin, uo.invitation_status, u.name, u.email, "
			+ "o.org_name, o.ac_monthly_limit, o.ic_monthly_limit FROM user_org uo JOIN user u ON u.user_id = uo.user_id "
			+ "JOIN org o ON o.org_id = uo.org_id ";

	private static final String INSERT_SQL = "INSERT INTO user_org (user_id, org_id, is_admin, invitation_status) VALUES (?, ?, ?, ?)";

	/**
	 * Binds in column order: user_id, org_id, is_admin, invitation_status. The status string is
	 * stored as given.
	 */
	public void insert(int userId, int orgId, boolean isAdmin, String invitationStatus) {
		update(INSERT_SQL, userId, orgId, isAdmin, invitationStatus);
	}

	private static final String SELECT_BY_USER_ID_SQL = JOINED_SQL + "WHERE uo.user_id = ? ORDER BY uo.org_id";

	public List<UserOrg> selectByUserId(int userId) {
		return selectUserOrgs(SELECT_BY_USER_ID_SQL, userId);
	}

	private static final String SELECT_BY_ORG_AND_EMAIL_SQL = JOINED_SQL + "WHERE uo.org_id = ? AND u.email = ?";

	public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String email) {
		return selectUserOrgs(SELECT_BY_ORG_AND_EMAIL_SQL, orgId, email);
	}

	/**
	 * The subquery collects the user's orgs and the outer query returns every membership of those
	 * orgs, including the user's own. For example, a user in orgs 1 and 2 gets every member of
	 * both, ordered by org and then by user.
	 */
	private static final String SELECT_TEAMS_OF_USER_SQL = JOINED_SQL
			+ "WHERE uo.org_id IN (SELECT org_id FROM user_org WHERE user_id = ?) ORDER BY uo.org_id, uo.user_id";

	/**
	 * @return every membership of every org the user belongs to.
	 */
	public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
		return selectUserOrgs(SELECT_TEAMS_OF_USER_SQL, userId);
	}

	/**
	 * Ordered by org_id, so the "first" membership in selectByAdmin is the one with the lowest org
	 * id.
	 */
	private static final String SELECT_BY_ADMIN_SQL = JOINED_SQL + "WHERE uo.user_id = ? AND uo.is_admin = ? ORDER BY uo.org_id";

	/**
	 * @return the user's first membership with that admin flag, or null.
	 */
	public UserOrg selectByAdmin(int userId, boolean isAdmin) {
		List<UserOrg> userOrgs = selectUserOrgs(SELECT_BY_ADMIN_SQL, userId, isAdmin);
		return userOrgs.isEmpty() ? null : userOrgs.get(0);
	}

	private static final String SELECT_BY_ADMIN_ORG_SQL = JOINED_SQL + "WHERE uo.user_id = ? AND uo.org_id = ? AND uo.is_admin = ?";

	/**
	 * This query has no ORDER BY; if more than one row matched, the first one the database returns
	 * would be used.
	 */
	public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, boolean isAdmin) {
		List<UserOrg> userOrgs = selectUserOrgs(SELECT_BY_ADMIN_ORG_SQL, userId, orgId, isAdmin);
		return userOrgs.isEmpty() ? null : userOrgs.get(0);
	}

	/**
	 * @return the orgs the user belongs to, each with the user's membership.
	 */
	public List<Org> selectAllJoinedDataByUserId(int userId) {
		// Uses the same query as selectByUserId but keeps the Org wrappers: one Org per
		// membership, ordered by org id.
		return selectOrgs(SELECT_BY_USER_ID_SQL, userId);
	}

	private static final String SELECT_BY_ORG_NAME_SQL = JOINED_SQL + "WHERE o.org_name = ? ORDER BY uo.user_id";

	/**
	 * Matches on the name, so if several orgs share a name, the members of all of them are
	 * returned together, ordered only by user id.
	 */
	public List<Org> selectAllJoinedDataByOrgName(String orgName) {
		return selectOrgs(SELECT_BY_ORG_NAME_SQL, orgName);
	}

	private static final String SELECT_BY_USER_AND_ORG_SQL = JOINED_SQL + "WHERE uo.user_id = ? AND uo.org_id = ?";

	/**
	 * @return the org with the user's membership, or null when the user is not in it.
	 */
	public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
		List<Org> orgs = selectOrgs(SELECT_BY_USER_AND_ORG_SQL, userId, orgId);
		return orgs.isEmpty() ? null : orgs.get(0);
	}

	private static final String UPDATE_ADMIN_SQL = "UPDATE user_org SET is_admin = ? WHERE user_id = ? AND org_id = ?";

	public void updateAdminByUserId(boolean isAdmin, int userId, int orgId) {
		update(UPDATE_ADMIN_SQL, isAdmin, userId, orgId);
	}

	private static final String UPDATE_INVITATION_STATUS_SQL = "UPDATE user_org SET invitation_status = ? WHERE user_id = ? AND org_id = ?";

	public void updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
		update(UPDATE_INVITATION_STATUS_SQL, invitationStatus, userId, orgId);
	}

	private static final String DELETE_SQL = "DELETE FROM user_org WHERE user_id = ? AND org_id = ?";

	/**
	 * Removes only the membership row; the user row and the org row remain.
	 */
	public void deleteByUserIdOrgId(int userId, int orgId) {
		update(DELETE_SQL, userId, orgId);
	}

	/**
	 * selectOrgs returns one Org per row, so the result has one UserOrg per row, in the same
	 * order.
	 */
	private static List<UserOrg> selectUserOrgs(String sql, Object... values) {
		List<UserOrg> userOrgs = new ArrayList<>();
		for (Org org : selectOrgs(sql, values)) {
			userOrgs.add(org.getUserOrg());
		}
		return userOrgs;
	}

	/**
	 * One Org per row, holding that row's membership as its UserOrg.
	 */
	private static List<Org> selectOrgs(String sql, Object... values) {
		// Values are bound to placeholders 1 to n in the order given, so callers must pass them in
		// the SQL's order.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			List<Org> orgs = new ArrayList<>();
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					UserOrg userOrg = new UserOrg();
					userOrg.setUserId(resultSet.getInt("user_id"));
					userOrg.setOrgId(resultSet.getInt("org_id"));
					userOrg.setYCAdmin(resultSet.getBoolean("is_admin"));
					userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
					userOrg.setName(resultSet.getString("name"));
					userOrg.setEmail(resultSet.getString("email"));
					userOrg.setOrgName(resultSet.getString("org_name"));
					// Each row builds a new Org, so two memberships of the same org give two
					// separate Org objects. The constructor takes ic_monthly_limit before
					// ac_monthly_limit, the reverse of the SELECT list, and its last argument is
					// null.
					orgs.add(new Org(userOrg.getOrgId(), userOrg.getOrgName(), resultSet.getInt("ic_monthly_limit"),
							resultSet.getInt("ac_monthly_limit"), userOrg, null));
				}
			}
			return orgs;
		} catch (Exception e) {
			s_logger.error("Failed to select user org - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user org");
		}
	}

	/**
	 * The affected-row count is ignored, so updating or deleting a user/org pair that does not
	 * exist does nothing and reports nothing.
	 */
	private static void update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update user org - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update user org");
		}
	}
}
