-- Tables of the DAOs, in MySQL syntax. scripts/db.sh loads this file on every start.

-- Accounts and orgs (UserDAO, UserOrgDAO, OrgDAO)
CREATE TABLE IF NOT EXISTS user (
	user_id INT AUTO_INCREMENT PRIMARY KEY,
	email VARCHAR(255) NOT NULL UNIQUE,
	password VARCHAR(255),
	enterprise VARCHAR(255),
	phone_num VARCHAR(64),
	linkedin_id VARCHAR(255),
	stripe_customer_id VARCHAR(255),
	stripe_subscription_id VARCHAR(255),
	ft_stripe_subscription_id VARCHAR(255),
	hh_stripe_subscription_id VARCHAR(255),
	user_type VARCHAR(32),
	ft_user_type VARCHAR(32),
	hh_user_type VARCHAR(32),
	picture_url VARCHAR(1024),
	name VARCHAR(255),
	twitter_user_id VARCHAR(255),
	google_user_id VARCHAR(255),
	cookie_id VARCHAR(64),
	newsletter_subscription BOOLEAN DEFAULT FALSE,
	digest_subscription BOOLEAN DEFAULT TRUE,
	gc_subscription_start_date TIMESTAMP NULL,
	ft_subscription_start_date TIMESTAMP NULL,
	is_verified BOOLEAN DEFAULT FALSE,
	default_org_id INT DEFAULT 0,
	last_visited_org_id INT DEFAULT 0,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (cookie_id)
);

CREATE TABLE IF NOT EXISTS org (
	org_id INT AUTO_INCREMENT PRIMARY KEY,
	org_name VARCHAR(255) NOT NULL,
	ac_monthly_limit INT,
	ic_monthly_limit INT
);

CREATE TABLE IF NOT EXISTS user_org (
	user_org_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	org_id INT NOT NULL,
	is_admin BOOLEAN DEFAULT FALSE,
	invitation_status VARCHAR(32),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (user_id),
	INDEX (org_id)
);

CREATE TABLE IF NOT EXISTS reset_password (
	user_id INT NOT NULL,
	reset_key INT,
	app_name VARCHAR(64),
	INDEX (user_id)
);

CREATE TABLE IF NOT EXISTS api_access (
	user_id INT NOT NULL,
	api_key VARCHAR(255),
	max_count INT,
	time_period INT,
	ip_address VARCHAR(255),
	INDEX (user_id),
	INDEX (api_key)
);

CREATE TABLE IF NOT EXISTS trial (
	trial_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	product VARCHAR(64),
	license_path VARCHAR(1024),
	download_count INT DEFAULT 0,
	duration INT,
	ip_address VARCHAR(255),
	trial_api_key VARCHAR(255),
	country VARCHAR(255),
	trial_start TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (user_id)
);

-- Thresholds (GCThresholdDAO per user, YCThresholdDAO per org; app_name NULL is the org-wide row)
CREATE TABLE IF NOT EXISTS gc_threshold (
	user_id INT NOT NULL,
	pause_time FLOAT,
	throughput FLOAT,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (user_id)
);

CREATE TABLE IF NOT EXISTS ycc_threshold (
	org_id INT NOT NULL,
	app_name VARCHAR(255) NULL,
	gc_pause_time VARCHAR(32),
	gc_throughput VARCHAR(32),
	cpu_percentage VARCHAR(32),
	memory_percentage VARCHAR(32),
	disk_percentage VARCHAR(32),
	genric_error BOOLEAN DEFAULT FALSE,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (org_id)
);

-- Reports (GCReportDAO; ft_report after FTReport)
CREATE TABLE IF NOT EXISTS gc_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(2048),
	report_type VARCHAR(16),
	status VARCHAR(16),
	throughput FLOAT,
	avg_pause_time FLOAT,
	max_pause_time FLOAT,
	origin VARCHAR(255),
	problems VARCHAR(1024),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	uploaded_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	report_active BOOLEAN DEFAULT TRUE,
	tags VARCHAR(1024),
	INDEX (user_id)
);

CREATE TABLE IF NOT EXISTS ft_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(2048),
	report_type VARCHAR(16),
	status VARCHAR(16),
	problems INT,
	thread_count INT,
	thread_groups INT,
	thread_dumps INT,
	origin VARCHAR(255),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	uploaded_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	report_active BOOLEAN DEFAULT TRUE,
	tags VARCHAR(1024),
	INDEX (user_id)
);

-- Incident index of the cloud receiver (YCReportDAO)
CREATE TABLE IF NOT EXISTS yc_report (
	yc_report_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	org_id INT,
	ou VARCHAR(255),
	de VARCHAR(255),
	ts VARCHAR(64),
	INDEX (user_id),
	INDEX (ou, de, ts)
);

-- Course (AcademyCourseTrackerDAO, AcademyPaymentDAO, AcademyUserCourseDAO)
CREATE TABLE IF NOT EXISTS ac_course_tracker (
	course_tracker_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	course_id INT,
	video_id INT,
	video_status VARCHAR(32),
	video_timestamp VARCHAR(32),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (user_id)
);

CREATE TABLE IF NOT EXISTS ac_payment (
	ac_payment_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	course_id INT,
	amount INT,
	stripe_charge_id VARCHAR(255),
	stripe_txn_id VARCHAR(255),
	stripe_charge_status VARCHAR(64),
	payment_date TIMESTAMP NULL,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	is_active BOOLEAN DEFAULT FALSE,
	stripe_payment_intent_id VARCHAR(255),
	INDEX (user_id)
);

CREATE TABLE IF NOT EXISTS ac_user_course (
	ac_user_course_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	course_id INT,
	cert_enabled BOOLEAN DEFAULT FALSE,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (user_id)
);

-- Other per-user tables that RTDeleteUserServlet clears (no DAO reads them; columns after
-- entity.ContentType where it names them)
CREATE TABLE IF NOT EXISTS yc_user_profile (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS yc_reaction (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS yc_question (question_id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL, content_id VARCHAR(255), last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS yc_answer (answer_id INT AUTO_INCREMENT PRIMARY KEY, question_id INT, user_id INT NOT NULL, content_id VARCHAR(255), last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS yc_comment (comment_id INT AUTO_INCREMENT PRIMARY KEY, answer_id INT, question_id INT, user_id INT NOT NULL, content_id VARCHAR(255), last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS payment_trail (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS stripe_events_trail (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS bill (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));
CREATE TABLE IF NOT EXISTS user_touch (user_id INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (user_id));

-- Course and its videos (AcademyCourseDAO, AcademyVideoDAO)
CREATE TABLE IF NOT EXISTS ac_course (
	course_id INT AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(255) NOT NULL,
	description TEXT,
	price INT
);

CREATE TABLE IF NOT EXISTS ac_video (
	video_id INT AUTO_INCREMENT PRIMARY KEY,
	course_id INT NOT NULL,
	title VARCHAR(255) NOT NULL,
	description TEXT,
	url VARCHAR(1024) NOT NULL,
	thumbnail VARCHAR(1024),
	total_duration INT DEFAULT 0,
	presenter VARCHAR(255),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	INDEX (course_id)
);

-- Shared incident reports (YCShareReportDAO)
CREATE TABLE IF NOT EXISTS yc_report_share (
	yc_report_share_id INT AUTO_INCREMENT PRIMARY KEY,
	yc_report_id INT NOT NULL,
	email_address VARCHAR(255),
	sharing_type VARCHAR(64),
	INDEX (yc_report_id)
);

-- Incident deletion: the servers that take part (YCServerDAO), each org's retention setting
-- (YCAdminIncidentDeleteDAO) and what each server deleted (YCDeleteIncidentByServerDAO)
CREATE TABLE IF NOT EXISTS yc_server (
	yc_server_id INT AUTO_INCREMENT PRIMARY KEY,
	yc_server_ip VARCHAR(255) NOT NULL,
	is_active BOOLEAN DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS yc_admin_incident_delete (
	delete_incident_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL,
	delete_frequency INT,
	who_configured INT,
	when_configured VARCHAR(64),
	is_active BOOLEAN DEFAULT TRUE,
	INDEX (org_id)
);

CREATE TABLE IF NOT EXISTS yc_delete_incident_by_server (
	delete_incident_by_server_id INT AUTO_INCREMENT PRIMARY KEY,
	server_ip VARCHAR(255),
	last_executed VARCHAR(64),
	deleted_incidents TEXT,
	status BOOLEAN
);

-- Incident notification rules (NotificationLSDAO): the addresses (comma-separated) mailed when an
-- incident of the app on the host is reported; with neither app nor host, every incident
CREATE TABLE IF NOT EXISTS yc_notification_rule (
	notification_rule_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL DEFAULT 0,
	app VARCHAR(255),
	host VARCHAR(255),
	emails TEXT,
	is_active BOOLEAN DEFAULT TRUE,
	INDEX (org_id)
);
