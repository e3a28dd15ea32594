CREATE TABLE IF NOT EXISTS item (id varchar(36) PRIMARY KEY, name varchar(50), qty int);
