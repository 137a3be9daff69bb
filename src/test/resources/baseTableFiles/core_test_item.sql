CREATE TABLE core_test_item (
    id         bigserial PRIMARY KEY,
    project_id bigint,
    name       varchar(64),
    amount     int,
    gmt_create timestamp DEFAULT CURRENT_TIMESTAMP
);
