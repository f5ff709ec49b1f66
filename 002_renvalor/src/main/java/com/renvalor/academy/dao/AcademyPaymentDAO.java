/*
 * Reads and writes rows of the ac_payment table, with one method per SQL constant declared in the
 * class. Every public method opens its own connection from JDBCConnector and closes it through
 * try-with-resources, so calls share no connection or statement state. Any failure inside a method
 * is logged with its inputs and rethrown as an IllegalStateException with a generic message.
 * Single-row queries go through map and the per-user query goes through mapAll. Both copy the same
 * eleven columns into AcademyPaymentData.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyPaymentDAO {

	public static final Logger s_logger = LogManager.getLogger(AcademyPaymentDAO.class);

	/**
	 * last_updated is filled by the database's now() rather than a parameter. That leaves nine
	 * placeholders for the nine setters in insert, with is_active eighth and
	 * stripe_payment_intent_id ninth.
	 */
	private static String INSERT_AC_PAYMENT_DATA_SQL = "INSERT INTO ac_payment (user_id, course_id, amount, stripe_charge_id, stripe_txn_id, stripe_charge_status, payment_date, last_updated, is_active, stripe_payment_intent_id) VALUES (?, ?, ?, ?, ?, ?, ?, now(), ?, ?)";
	/**
	 * The two update statements differ only in their WHERE key. Each stamps last_updated with
	 * NOW() and can touch zero, one or several rows.
	 */
	private static final String UPDATE_PAYMENT_STATUS = "UPDATE ac_payment set stripe_charge_status = ?, is_active = ?, last_updated = NOW() WHERE stripe_charge_id = ?";
	private static final String UPDATE_PAYMENT_STATUS_BY_INTENT_ID =  "UPDATE ac_payment set stripe_charge_status = ?, is_active = ?, last_updated = NOW() WHERE stripe_payment_intent_id = ?";
	private static final String SELECT_BY_CHARGE_ID = "SELECT * from ac_payment WHERE stripe_charge_id = ?";
	private static final String SELECT_BY_PAYMENT_INTENT_ID_COURSE_ID = "SELECT * from ac_payment WHERE stripe_payment_intent_id = ? AND course_id = ?";
	private static final String SELECT_PAYMENT_INTENT_BY_USER_ID_COURSE_ID =  "SELECT * from ac_payment WHERE user_id = ? AND course_id = ?";
	private static final String SELECT_BY_USER_ID = "SELECT * from ac_payment WHERE user_id = ?";
	private static final String SELECT_BY_USER_COURSE_ID_PAYMENT_STATUS = "SELECT * from ac_payment WHERE user_id = ? AND course_id = ? AND stripe_charge_status = ?";
	/**
	 * Counts every ac_payment row whatever its status or is_active flag, so each payment row a
	 * user has adds one to the count.
	 */
	private static final String SELECT_TOTAL_LEARNERS_COUNT = "SELECT COUNT(*) AS total_learners_count FROM ac_payment";
	private static final String DELETE_ALL = "DELETE FROM ac_payment";

	/**
	 * Inserts one payment row. The user and intent checks run before a connection is opened, so
	 * their IllegalStateException reaches the caller with its own message. A null paymentDate
	 * fails later, inside the try block at getTime, and is reported as the generic insert failure.
	 */
	public void insert(int userId, int courseId, double amount, String stripeChargeId, String stripeTxnId, Date paymentDate, String status, boolean isActive, String stripePaymentIntentId){
		if (userId <= 0){
			throw new IllegalStateException("User Id can not be less than 0");
		}

		if (!StringUtil.isValid(stripePaymentIntentId)){
			throw new IllegalStateException("Payment intent id is not valid");
		}

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_AC_PAYMENT_DATA_SQL))
		{
			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			statement.setDouble(3, amount);
			statement.setString(4, stripeChargeId);
			statement.setString(5, stripeTxnId);
			statement.setString(6, status);
			// Converts java.util.Date to a JDBC Timestamp from its millisecond value.
			statement.setTimestamp(7, new Timestamp(paymentDate.getTime()));
			statement.setBoolean(8, isActive);
			statement.setString(9, stripePaymentIntentId);
			statement.execute();
		}catch (Exception e) {
			s_logger.error("Failed to insert data in ac_payment : "+userId+", "+courseId+", "+amount+", "+stripeChargeId+", "+isActive+", "+stripePaymentIntentId+" because of: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the ac_payment data");
		}
	}

	/**
	 * Sets status and is_active on every row with this charge id and returns how many rows
	 * changed; 0 means no row matched. The charge id check sits inside the try block, so an
	 * invalid id is logged and surfaces as the generic update message rather than its own.
	 */
	public int updatePaymentStatus(String status, boolean isActive, String stripeChargeId){

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_PAYMENT_STATUS))
		{
			if(!StringUtil.isValid(stripeChargeId)){
				throw new IllegalStateException("Stripe charge id isn't valid!");
			}
			statement.setString(1, status);
			statement.setBoolean(2, isActive);
			statement.setString(3, stripeChargeId);
			return statement.executeUpdate();

		}catch (Exception e) {
			s_logger.error("Failed to update payment status for stripe charge id:"+stripeChargeId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update payment status.");
		}
	}

	/**
	 * Works like updatePaymentStatus but is keyed on the payment intent id, which insert requires
	 * to be valid on every row it writes.
	 */
	public int updatePaymentStatusByIntentId(String status, boolean isActive, String stripePaymentIntentId){

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_PAYMENT_STATUS_BY_INTENT_ID))
		{
			if(!StringUtil.isValid(stripePaymentIntentId)){
				throw new IllegalStateException("Stripe payment intent id isn't valid!");
			}
			statement.setString(1, status);
			statement.setBoolean(2, isActive);
			statement.setString(3, stripePaymentIntentId);
			return statement.executeUpdate();

		}catch (Exception e) {
			s_logger.error("Failed to update payment status for stripe payment intent id:"+stripePaymentIntentId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update payment status.");
		}
	}

	/**
	 * Returns the row for this charge id via map, or null when no row matches. An invalid id is
	 * caught by the surrounding handler and reported as a retrieval failure.
	 */
	public AcademyPaymentData selectByChargeId(String stripeChargeId){
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_CHARGE_ID))
		{
			if(!StringUtil.isValid(stripeChargeId)){
				throw new IllegalStateException("Sorry, Stripe charge id isn't valid.");
			}
			statement.setString(1,stripeChargeId);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select ac_payment records by stripe charge id - "+stripeChargeId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	/**
	 * Looks up by intent id and course together. Only courseId 0 is rejected, so a negative id
	 * still runs the query.
	 */
	public AcademyPaymentData selectByPaymentIntentIdAndCourseId(String stripePaymentIntentId, int courseId){
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_PAYMENT_INTENT_ID_COURSE_ID))
		{
			if(!StringUtil.isValid(stripePaymentIntentId)){
				throw new IllegalStateException("Sorry, Stripe payment intent id isn't valid.");
			}
			if(courseId == 0){
				throw new IllegalStateException("Sorry, Course id isn't valid.");
			}
			statement.setString(1,stripePaymentIntentId);
			statement.setInt(2, courseId);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select ac_payment records by stripe payment intent id - "+stripePaymentIntentId+", and course id - "+courseId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	/**
	 * Returns the full payment row for a user and course, or null. When the pair has several rows,
	 * map keeps whichever comes last, and that order is not fixed because the query has no ORDER
	 * BY.
	 */
	public AcademyPaymentData selectPaymentIntentByUserIdAndCourseId(int userId, int courseId){
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_PAYMENT_INTENT_BY_USER_ID_COURSE_ID))
		{
			if(userId == 0){
				throw new IllegalStateException("Sorry, User id isn't valid.");
			}
			if(courseId == 0){
				throw new IllegalStateException("Sorry, Course id isn't valid.");
			}
			statement.setInt(1,userId);
			statement.setInt(2, courseId);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select ac_payment records by user id - "+userId+", and course id - "+courseId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	/**
	 * Returns every payment of the user through mapAll, or an empty list when there are none.
	 * userId 0 is rejected inside the try block and reported as a retrieval failure.
	 */
	public List<AcademyPaymentData> selectByUserId(int  userId){
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID))
		{
			if(userId == 0){
				throw new IllegalStateException("Sorry, Stripe charge id isn't valid.");
			}
			statement.setInt(1,userId);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select ac_payment records by user id - "+userId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	/**
	 * Adds the status to the user and course filter. All three checks fire inside the try block,
	 * so any of them ends in the generic retrieval message.
	 */
	public AcademyPaymentData selectByUserIdCourseIdPaymentStatus(int  userId, int courseId, String status){
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_COURSE_ID_PAYMENT_STATUS))
		{
			if(userId == 0){
				throw new IllegalStateException("Sorry, Stripe charge id isn't valid.");
			}
			if(courseId == 0){
				throw new IllegalStateException("Sorry, Course id isn't valid.");
			}
			if(!StringUtil.isValid(status)){
				throw new IllegalStateException("Sorry, Stripe payment status isn't valid.");
			}
			statement.setInt(1,userId);
			statement.setInt(2, courseId);
			statement.setString(3, status);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select ac_payment records by user id - "+userId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	private static final String SELECT_ACTIVE_PAYMENT = "SELECT * from ac_payment WHERE user_id = ? AND course_id = ? AND stripe_charge_status = ? AND is_active = ?";

	/**
	 * Returns null when the user has no payment of this course in this status and active state.
	 */
	public AcademyPaymentData selectActivePayment(int userId, int courseId, String status, boolean isActive){
		// No argument is checked here, so a zero id simply runs the query.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ACTIVE_PAYMENT))
		{
			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			statement.setString(3, status);
			statement.setBoolean(4, isActive);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
		}catch (Exception e) {
			s_logger.error("Failed to select active ac_payment of user id - "+userId+", Due to "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy payment data");
		}
	}

	/**
	 * Reads the single row that COUNT(*) returns; an empty table yields 0.
	 */
	public int totalLearnersCount() {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_TOTAL_LEARNERS_COUNT)){

			ResultSet resultSet = statement.executeQuery();
			// The result of next() is not checked because an aggregate without GROUP BY always
			// returns exactly one row.
			resultSet.next();
			int count = resultSet.getInt("total_learners_count");
			return count;
		} catch (Exception e) {
			s_logger.error("Failed to select count from ac_payment ");
			throw new IllegalStateException("Sorry, couldn't retrieve learners count");
		}
	}

	public void deleteAll() {
		// Runs before any connection is opened. Its return value is not used, so only an exception
		// from it stops the delete.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)){

				statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete academy payments - "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all academy payments");
		}
	}

	/**
	 * Builds one AcademyPaymentData per remaining row, in result order. An empty result gives an
	 * empty list, never null.
	 */
	private static List<AcademyPaymentData> mapAll(ResultSet resultSet) throws SQLException {
		List<AcademyPaymentData> academyPaymentDataList = new ArrayList<>();
		while (resultSet.next()) {
			AcademyPaymentData academypaymentData = new AcademyPaymentData();

			academypaymentData.setPaymentId(resultSet.getInt("ac_payment_id"));
			academypaymentData.setCourseId(resultSet.getInt("course_id"));
			academypaymentData.setUserId(resultSet.getInt("user_id"));
			academypaymentData.setAmount(resultSet.getInt("amount"));
			academypaymentData.setStripeChargeId(resultSet.getString("stripe_charge_id"));
			academypaymentData.setStripeTxnId(resultSet.getString("stripe_txn_id"));
			academypaymentData.setStripeChargeStatus(resultSet.getString("stripe_charge_status"));
			academypaymentData.setPaymentDate(resultSet.getTimestamp("payment_date"));
			academypaymentData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			academypaymentData.setActive(resultSet.getBoolean("is_active"));
			academypaymentData.setStripePaymentIntentId(resultSet.getString("stripe_payment_intent_id"));
			academyPaymentDataList.add(academypaymentData);
		}
		return academyPaymentDataList;
	}

	/**
	 * Walks the whole result and replaces the object on each row. It returns null for no rows and
	 * the last row when several match (rows A then B give B).
	 */
	private static AcademyPaymentData map(ResultSet resultSet) throws SQLException {
		AcademyPaymentData academypaymentData = null;
		while (resultSet.next()) {
			academypaymentData = new AcademyPaymentData();
			academypaymentData.setPaymentId(resultSet.getInt("ac_payment_id"));
			academypaymentData.setCourseId(resultSet.getInt("course_id"));
			academypaymentData.setUserId(resultSet.getInt("user_id"));
			academypaymentData.setAmount(resultSet.getInt("amount"));
			academypaymentData.setStripeChargeId(resultSet.getString("stripe_charge_id"));
			academypaymentData.setStripeTxnId(resultSet.getString("stripe_txn_id"));
			academypaymentData.setStripeChargeStatus(resultSet.getString("stripe_charge_status"));
			academypaymentData.setPaymentDate(resultSet.getTimestamp("payment_date"));
			academypaymentData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			academypaymentData.setActive(resultSet.getBoolean("is_active"));
			academypaymentData.setStripePaymentIntentId(resultSet.getString("stripe_payment_intent_id"));
		}
		return academypaymentData;
	}
}
