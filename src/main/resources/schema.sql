-- The client's own tables (H2); the engine creates its own. Runs at every start, so all is idempotent.
create table if not exists domain (
    id bigint primary key,
    name varchar(50) not null unique
);

create table if not exists message (
    id bigint auto_increment primary key,
    message_id varchar(255),
    sedex_id varchar(50),
    sender_id varchar(50),
    recipient_id varchar(50),
    reference_message_id varchar(255),
    message_type varchar(50),
    sub_message_type varchar(50),
    subject varchar,
    action varchar(10),
    folder varchar,
    file_name varchar,
    state varchar(50),
    last_change timestamp
);
create index if not exists message_message_id on message (message_id);

create table if not exists audit (
    id bigint auto_increment primary key,
    message_ref bigint references message (id),
    state varchar(50),
    error_text varchar,
    file_name varchar,
    folder varchar,
    old_file_name varchar,
    old_folder varchar,
    created timestamp
);

create table if not exists grouped_message_audit (
    id bigint auto_increment primary key,
    message_ref bigint references message (id),
    internal_message_id varchar(255),
    error_text varchar
);

create table if not exists process_mapping (
    id bigint auto_increment primary key,
    message_id varchar(255),
    sedex_id varchar(50),
    process_name varchar(100),
    process_id bigint,
    bpmn_process_id varchar(64),
    created timestamp
);
create index if not exists process_mapping_message_id on process_mapping (message_id);

create table if not exists monitoring_organization (
    id bigint primary key,
    name varchar(50) not null,
    email varchar(255)
);

create table if not exists monitoring_user (
    id bigint primary key,
    logic_sedex_id varchar(50) not null unique,
    lastname varchar(255),
    email varchar(255),
    organization_id bigint references monitoring_organization (id)
);

create table if not exists monitoring_history (
    id bigint auto_increment primary key,
    message_id varchar(255),
    sender_id varchar(50),
    recipient_id varchar(50),
    sedex_status boolean,
    smc_status boolean,
    user_info varchar,
    error_text varchar,
    created timestamp
);

merge into domain (id, name) key (name) values
    (1, 'smclient'), (2, 'ech0058v4'), (3, 'elm'), (4, 'monitoring');

merge into monitoring_organization (id, name, email) key (id) values
    (1, 'BSV', 'bsv@example.org'), (2, 'SSK', 'ssk@example.org');

merge into monitoring_user (id, logic_sedex_id, lastname, email, organization_id) key (logic_sedex_id) values
    (1, 'T1-000011-1', 'Muster', 'user11@example.org', 1),
    (2, 'T1-000012-1', 'Beispiel', null, 2),
    (3, 'T1-000013-1', 'Still', 'user13@example.org', 1);
