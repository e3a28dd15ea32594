CREATE INDEX IF NOT EXISTS item_name_ix ON item (name);
