-- matchpro database: posts, remarks, likes
CREATE DATABASE IF NOT EXISTS matchpro;
USE matchpro;

CREATE TABLE IF NOT EXISTS posts (
  post_id  INT AUTO_INCREMENT PRIMARY KEY,
  title    VARCHAR(255),
  content  TEXT,
  img_num  INT NOT NULL DEFAULT 0,
  img_urls VARCHAR(2048) NOT NULL DEFAULT '',
  time     DATETIME,
  username VARCHAR(64),
  like_num INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS remarks (
  remark_id INT AUTO_INCREMENT PRIMARY KEY,
  post_id   INT,
  username  VARCHAR(64),
  time      DATETIME,
  content   TEXT
);

CREATE TABLE IF NOT EXISTS likes (
  post_id  INT,
  username VARCHAR(64),
  PRIMARY KEY (post_id, username)
);
