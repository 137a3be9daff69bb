CREATE TABLE IF NOT EXISTS lowcode_code_visual_warning_log (
    id bigint PRIMARY KEY,
    project_id bigint,
    task_id bigint,
    method_key text,
    graph_id varchar(64),
    warning_stage varchar(32),
    warning_type varchar(64),
    warning_message varchar(1024),
    code_snippet text,
    file_path varchar(1024),
    start_line int,
    end_line int,
    create_user bigint,
    gmt_create timestamp,
    modified_user bigint,
    gmt_modified timestamp,
    valid int DEFAULT 0
)
