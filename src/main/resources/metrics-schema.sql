-- Tables that -encode -outputsite writes and -decode -inputsite reads, in the schema named by the
-- DATASOURCE; run it with that schema first in the search_path.
create table DSS_METRIC_TYPES (
  METRIC_ID integer not null,
  METRIC_GROUP integer not null,
  METRIC_NAME varchar(255),
  METRIC_DESCRIPTION varchar(1500),
  METRIC_TYPE integer not null,
  SCOPE_ID integer not null default 0,
  PROPERTY_ID integer not null default 0,
  METRIC_OPTIONS integer not null,
  METRIC_DEPENDS_ON varchar(255)
);

create table DSS_METRIC_TYPE_TREES (
  METRIC_ID integer not null,
  METRIC_PARENT_ID integer not null,
  METRIC_INDEX integer not null default 1,
  AGGREGATE_WEIGHT double precision not null,
  METRIC_CRITICAL integer not null default 0,
  METRIC_SCOPE_PROCEDURE_NAME varchar(255),
  METRIC_SCOPE_PROCEDURE_NAME_2 varchar(255)
);

create table DSS_METRIC_VALUE_TYPES (
  METRIC_ID integer not null,
  METRIC_VALUE_INDEX integer not null,
  METRIC_VALUE_NAME varchar(255),
  METRIC_VALUE_DESCRIPTION varchar(1000),
  METRIC_VALUE_TYPE integer not null default 0,
  METRIC_VALUE_PROCEDURE_NAME varchar(255),
  METRIC_VALUE_PROCEDURE_NAME_2 varchar(255),
  METRIC_AGGREGATE_OPERATOR integer default 0,
  METRIC_AGGREGATE_OPERATOR_2 integer default 0
);

create table DSS_METRIC_PARAM_TYPES (
  METRIC_ID integer not null,
  PARAM_INDEX integer not null,
  PARAM_NAME varchar(255),
  PARAM_TYPE integer not null,
  PARAM_DESCRIPTION varchar(1000),
  OBJECT_TYPE_ID integer
);

create table DSS_METRIC_PARAM_VALUES (
  METRIC_ID integer not null,
  PARAM_INDEX integer not null,
  PARAM_CHAR_VALUE varchar(1000),
  PARAM_NUM_VALUE double precision,
  PARAM_ORDER integer not null default 0,
  OBJECT_TYPE_ID integer
);

-- Thresholds are nullable: a threshold written N/A is stored as SQL NULL.
create table DSS_METRIC_STATUS_THRESHOLDS (
  METRIC_ID integer not null,
  STATUS integer not null,
  THRESHOLD_1 double precision,
  THRESHOLD_2 double precision,
  THRESHOLD_3 double precision,
  THRESHOLD_4 double precision
);

create table DSS_METRIC_DESCRIPTIONS (
  METRIC_ID integer not null,
  DESCRIPTION_TYPE_ID integer not null,
  LANGUAGE varchar(200) not null,
  METRIC_DESCRIPTION varchar(3000)
);
