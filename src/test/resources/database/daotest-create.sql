create table item (id varchar(40) primary key, name varchar(20), qty int)
