-- The table DatabaseHandler inserts into (its Table attribute, default audit). Runs on H2,
-- PostgreSQL and MariaDB.
CREATE TABLE IF NOT EXISTS audit (
	product VARCHAR(255),
	environment VARCHAR(255),
	server VARCHAR(255),
	resource_path VARCHAR(1024),
	action VARCHAR(255),
	username VARCHAR(255),
	usergroup VARCHAR(255),
	address VARCHAR(64),
	timestamp TIMESTAMP,
	status VARCHAR(16),
	data TEXT
);
