-- Schema of the database the app ships in its assets (src/main/assets/db.sqlite); DbManager
-- copies it on first start. Every table is empty: content comes from the backend at run time
-- (SQLiteHelper.createOrUpdate stores only the columns a table has; insertControllers stores
-- every key the settings send for a controller, so each such key is a column of app_controllers).
-- Build (from the project root):
--   rm -f src/main/assets/db.sqlite && python3 -c "import sqlite3; c = sqlite3.connect('src/main/assets/db.sqlite'); c.executescript(open('src/main/assets/db.sql').read()); c.commit(); c.close()"
-- Columns are TEXT (the app reads and writes strings) except the row id and "ordering", which
-- are sorted as numbers.

-- settings and controllers -----------------------------------------------------------------------

-- Read by AppSettingsLoader (key, value, type; images as blobs in content) and
-- SQLiteHelper.getImageFromDB / getImageFromSettings.
CREATE TABLE app_settings (
	id INTEGER PRIMARY KEY,
	key TEXT,
	value TEXT,
	type TEXT,
	content BLOB
);

-- One row per controller of the settings (SettingsManager.saveControllers). "id" is TEXT and not
-- the row id: SQLite names are case-blind, so a controller's "Id" key lands in this column too.
-- tutorial_key is left out: SQLiteHelper.getDB adds it with ALTER TABLE.
CREATE TABLE app_controllers (
	id TEXT,
	instance_id TEXT,
	android_controller TEXT,
	title_key TEXT,
	icon_key TEXT,
	ordering INTEGER,
	visible TEXT,
	active TEXT,
	has_distance TEXT,
	has_internal_login TEXT,
	location_id TEXT,
	url TEXT,
	controller_args TEXT
);

CREATE TABLE app_favorites (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	type TEXT
);

CREATE TABLE app_categories (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	category_id TEXT,
	name TEXT,
	title TEXT,
	component TEXT,
	parent_id TEXT,
	image TEXT,
	lastupdate TEXT
);

-- content ---------------------------------------------------------------------------------------

CREATE TABLE app_locations (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	name TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	parent_id TEXT,
	address TEXT,
	city TEXT,
	zip TEXT,
	lat TEXT,
	lng TEXT,
	phone1 TEXT,
	email1 TEXT,
	website TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	default_location TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_points_of_interest (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	name TEXT,
	category TEXT,
	category_id TEXT,
	location_id TEXT,
	address TEXT,
	city TEXT,
	lat TEXT,
	lng TEXT,
	image TEXT,
	icon TEXT,
	color TEXT,
	text TEXT,
	gallerypreview TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_news (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	date TEXT,
	location_id TEXT,
	location_name TEXT,
	lat TEXT,
	lng TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_events (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	subtitle_extra TEXT,
	category TEXT,
	category_id TEXT,
	date TEXT,
	date_stop TEXT,
	hour TEXT,
	hour_stop TEXT,
	location_id TEXT,
	location_name TEXT,
	city TEXT,
	address TEXT,
	lat TEXT,
	lng TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_services (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	location_id TEXT,
	address TEXT,
	lat TEXT,
	lng TEXT,
	price TEXT,
	image TEXT,
	text TEXT,
	forms TEXT,
	ordering INTEGER,
	gallerypreview TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_products (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	parent_name TEXT,
	location_id TEXT,
	date TEXT,
	price TEXT,
	prices TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	comments TEXT,
	distance TEXT,
	lastupdate TEXT
);

CREATE TABLE app_products_1 (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	parent_name TEXT,
	location_id TEXT,
	date TEXT,
	price TEXT,
	prices TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

CREATE TABLE app_products_2 (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	subtitle TEXT,
	category TEXT,
	category_id TEXT,
	parent_name TEXT,
	location_id TEXT,
	date TEXT,
	price TEXT,
	prices TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

CREATE TABLE app_staff (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	role TEXT,
	email TEXT,
	category TEXT,
	category_id TEXT,
	location_id TEXT,
	image TEXT,
	text TEXT,
	ordering INTEGER,
	gallerypreview TEXT,
	comments TEXT,
	lastupdate TEXT
);

CREATE TABLE app_staffs (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	role TEXT,
	email TEXT,
	category TEXT,
	category_id TEXT,
	location_id TEXT,
	image TEXT,
	text TEXT,
	ordering INTEGER,
	lastupdate TEXT
);

CREATE TABLE app_biography (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	text TEXT,
	image TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

-- bookings, courses and vouchers ----------------------------------------------------------------

CREATE TABLE app_courses (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	category TEXT,
	location_id TEXT,
	location_name TEXT,
	staff_id TEXT,
	week_day TEXT,
	hour TEXT,
	hour_stop TEXT,
	places TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

CREATE TABLE app_planner (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	course_id TEXT,
	name TEXT,
	title TEXT,
	location_id TEXT,
	area TEXT,
	weekday TEXT,
	week_day TEXT,
	date TEXT,
	hour TEXT,
	hour_stop TEXT,
	places TEXT,
	booked TEXT,
	booking_active TEXT,
	staff TEXT,
	color TEXT,
	phone TEXT,
	sms TEXT,
	email TEXT,
	image TEXT,
	text TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

-- Trainers of a course (BookingDetailActivity), keyed by course_uniqueid and staffid.
CREATE TABLE app_relatedstaffs (
	id INTEGER PRIMARY KEY,
	course_uniqueid TEXT,
	staffid TEXT,
	uniqueid TEXT,
	name TEXT,
	role TEXT,
	image TEXT,
	lastupdate TEXT
);

CREATE TABLE app_relatedstaff (
	id INTEGER PRIMARY KEY,
	course_uniqueid TEXT,
	staffid TEXT,
	uniqueid TEXT,
	name TEXT,
	role TEXT,
	image TEXT,
	lastupdate TEXT
);

-- Gallery images of a content item (SQLiteHelper.createOrUpdate / getRelatedImages).
CREATE TABLE app_relatedimages (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	image TEXT
);

CREATE TABLE app_user_vouchers (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	vcode TEXT,
	title TEXT,
	product TEXT,
	value TEXT,
	price TEXT,
	currency TEXT,
	symboled_currency_end TEXT,
	status TEXT,
	creation_date TEXT,
	expiration_date TEXT,
	redemption_date TEXT,
	image TEXT,
	lastupdate TEXT
);

CREATE TABLE app_vouchers_data (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	vcode TEXT,
	title TEXT,
	text TEXT,
	image TEXT,
	lastupdate TEXT
);

-- galleries -------------------------------------------------------------------------------------

CREATE TABLE app_galleries (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	image TEXT,
	count TEXT,
	images TEXT,
	date TEXT,
	lastupdate TEXT
);

CREATE TABLE app_photo_galleries (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	image TEXT,
	count TEXT,
	date TEXT,
	lastupdate TEXT
);

CREATE TABLE app_photos (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	parent TEXT,
	image TEXT,
	caption TEXT,
	lastupdate TEXT
);

CREATE TABLE app_video_galleries (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	name TEXT,
	title TEXT,
	image TEXT,
	count TEXT,
	date TEXT,
	lastupdate TEXT
);

CREATE TABLE app_videos (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	gid TEXT,
	name TEXT,
	title TEXT,
	image TEXT,
	url TEXT,
	text TEXT,
	date TEXT,
	gallerypreview TEXT,
	lastupdate TEXT
);

-- named by QueryFactory, no reader yet ----------------------------------------------------------

CREATE TABLE app_library (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	image TEXT,
	text TEXT,
	lastupdate TEXT
);

CREATE TABLE app_exercises (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	image TEXT,
	text TEXT,
	lastupdate TEXT
);

CREATE TABLE app_machines (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	image TEXT,
	text TEXT,
	lastupdate TEXT
);

CREATE TABLE app_sessions_workout (
	id INTEGER PRIMARY KEY,
	uniqueid TEXT,
	title TEXT,
	image TEXT,
	text TEXT,
	lastupdate TEXT
);
