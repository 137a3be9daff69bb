CREATE TABLE IF NOT EXISTS lowcode_code_visual_write_back_record (
    id bigint PRIMARY KEY,
    project_id bigint,
    method_key text,
    edit_version_id bigint,
    write_back_type varchar(32),
    source_file_path varchar(1024),
    generated_source text,
    diff_content text,
    write_back_status varchar(32),
    error_message text,
    operator bigint,
    gmt_create timestamp,
    gmt_modified timestamp,
    valid int DEFAULT 0
)
