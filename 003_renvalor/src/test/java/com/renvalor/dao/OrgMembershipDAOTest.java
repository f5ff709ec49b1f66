/*
 * Runs the org and membership DAOs against the configured database in one pass. It creates two
 * orgs under a unique base name and derives the second name from the latest one stored. It then
 * attaches an admin and an invited member to the second org, reads the joined views from both
 * sides, accepts the invitation and removes the member.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.util.CloudUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Orgs and memberships as the team and sign-up jobs use them.
 */
class OrgMembershipDAOTest {

	@Test
	void newOrgGetsItsIdAndNextNameAndMembersAreReadJoined() {
		// The nanoTime suffix keeps this run's org names and emails apart from rows left by
		// earlier runs, so the latest-name lookup below only matches this run's orgs.
		String base = "t" + System.nanoTime();
		OrgDAO orgDAO = new OrgDAO();
		// The two numbers are the monthly limits; the joined read further down shows the 10 coming
		// back as the AC limit and the 100 as the IC limit.
		int first = orgDAO.insert(base + "-1", 10, 100);
		assertEquals(base + "-1", orgDAO.selectByOrgId(first).getOrgName());

		// With only base-1 stored, the latest matching name is base-1, and rebuilding from it
		// gives base-2.
		String latest = orgDAO.selectLatestOrgName(CloudUtil.buildQuery(base));
		String next = CloudUtil.reBuildOrgName(base, latest);
		assertEquals(base + "-2", next);
		int second = orgDAO.insert(next, 10, 100);
		assertTrue(second > first);

		User admin = new User();
		admin.setEmail(base + "@corp.example");
		admin.setName("Admin");
		int adminId = new UserDAO().insert(admin);
		User member = new User();
		member.setEmail(base + "-m@corp.example");
		int memberId = new UserDAO().insert(member);
		UserOrgDAO userOrgDAO = new UserOrgDAO();
		// The admin flag is true with status "n/a"; the member is a non-admin whose invitation is
		// still "SENT".
		userOrgDAO.insert(adminId, second, true, "n/a");
		userOrgDAO.insert(memberId, second, false, "SENT");

		Org org = userOrgDAO.selectJoinedDataByUserIdOrgId(adminId, second);
		assertEquals(next, org.getOrgName());
		assertEquals(100, org.getICMonthlyLimit());
		assertEquals(10, org.getACMonthlyLimit());
		assertTrue(org.getUserOrg().isYCAdmin());
		assertEquals("Admin", org.getUserOrg().getName());
		// The joined read is scoped to one org, and the admin has no row in the first org, so it
		// finds nothing.
		assertNull(userOrgDAO.selectJoinedDataByUserIdOrgId(adminId, first));

		List<UserOrg> team = userOrgDAO.selectJoinedDataByUserOrg(memberId);
		// Asked through the member's id, it returns both memberships of the shared org, not just
		// the member's own row.
		assertEquals(2, team.size());
		assertEquals(memberId, userOrgDAO.selectByAdminForSpecificOrg(memberId, second, false).getUserId());

		userOrgDAO.updateInvitationStatusByUserIdOrgId("ACCEPTED", memberId, second);
		assertEquals("ACCEPTED", userOrgDAO.selectJoinedDataByUserEmail(second, member.getEmail()).get(0).getInvitationStatus());
		// Once the member row is deleted, only the admin's membership is left in the org.
		userOrgDAO.deleteByUserIdOrgId(memberId, second);
		assertEquals(1, userOrgDAO.selectJoinedDataByUserOrg(adminId).size());
	}
}
