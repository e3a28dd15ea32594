/*
 * Creates and migrates database schemas for repositories from SQL resources found on each
 * repository's class loader, and records every applied script in a bookkeeping table.
 * createOrMigrate takes a Vert.x local lock, turns the repository's contribution ids into package
 * ids and calls createOrMigrateForPackage. That method creates the bookkeeping table, reads the
 * highest recorded version per id and probes for numbered migration files after it.
 * applyContributions then runs, per id, either consecutive migration scripts or, when no V1
 * migration exists, the create-tables and add-constraints scripts as version 1. Each version runs
 * in its own transaction together with its bookkeeping insert, and processedIds remembers handled
 * ids so later calls skip them.
 */
package org.cyreto.genesis.vertx.mutiny.sql.impl;

import io.vertx.mutiny.core.Vertx;
import io.vertx.mutiny.core.shareddata.Lock;
import io.vertx.mutiny.sqlclient.Row;
import io.vertx.mutiny.sqlclient.RowSet;
import io.vertx.mutiny.sqlclient.Tuple;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.vertx.mutiny.sql.PersistenceContext;
import org.cyreto.genesis.vertx.mutiny.sql.SchemaContributor;
import org.cyreto.genesis.vertx.mutiny.sql.TransactionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultSchemaContributor implements SchemaContributor {

	private static final Logger log = LoggerFactory.getLogger(DefaultSchemaContributor.class);

	/**
	 * Lock name shared by every caller of createOrMigrate in this Vert.x instance.
	 */
	private static final String SCHEMA_CONTRIBUTION_LOCK = "DefaultSchemaContributionLock";

	/**
	 * Read once at class load from a system property; the lock wait in milliseconds, 20000 by
	 * default.
	 */
	private static final long SCHEMA_CONTRIBUTION_LOCK_TIMEOUT = Long
			.getLong("genesis.schemacontribution.lock.timeout", 20000L);

	/**
	 * Read once at class load, and every SQL constant below embeds it, so the property must be set
	 * before this class is loaded.
	 */
	public static final String SCHEMA_CONTRIBUTIONS_TABLE = System
			.getProperty("genesis.schemacontribution.tablename", "default_schema_contribution");

	/**
	 * The UNIQUE key on (contribution_id, schema_version, type) lets version 1 hold both a
	 * create-tables and an add-constraints row, and makes a second insert of the same triple fail.
	 */
	private static final String CREATE_CONTRIBUTION_TABLE =
			"CREATE TABLE IF NOT EXISTS " + SCHEMA_CONTRIBUTIONS_TABLE
					+ "\n("
					+ "\n    id uuid NOT NULL,"
					+ "\n    contribution_id varchar(250) NOT NULL,"
					+ "\n    schema_version integer,"
					+ "\n    type varchar(125),"
					+ "\n    script text,"
					+ "\n    checksum integer,"
					+ "\n    CONSTRAINT genesis_schema_contributions_pk PRIMARY KEY (id),"
					+ "\n    CONSTRAINT genesis_schema_contributions_un UNIQUE (contribution_id, schema_version, type)"
					+ "\n);";

	/**
	 * Yields one row per contribution id with its highest recorded version, including ids recorded
	 * for other repositories that share the table.
	 */
	private static final String SELECT_APPLIED_CONTRIBUTION_IDS =
			"SELECT contribution_id, MAX(schema_version) FROM " + SCHEMA_CONTRIBUTIONS_TABLE
					+ " GROUP BY contribution_id";

	private static final String SELECT_CONTRIBUTION_ID =
			"SELECT DISTINCT contribution_id FROM " + SCHEMA_CONTRIBUTIONS_TABLE
					+ " WHERE contribution_id=$1";

	private static final String SELECT_CONTRIBUTION_VERSION = SELECT_CONTRIBUTION_ID + " AND schema_version=$2";

	private static final String INSERT_CONTRIBUTION_IDS =
			"INSERT INTO " + SCHEMA_CONTRIBUTIONS_TABLE
					+ "(id, contribution_id, schema_version, type, script, checksum)"
					+ "VALUES($1, $2, $3, $4, $5, $6)";

	/**
	 * Ids whose scripts this instance has run; an id is added only after its script and insert
	 * succeed, and while the set is empty the bookkeeping table is (re)created.
	 */
	private Set<String> processedIds = new HashSet<>();

	@Inject
	Vertx vertx;

	@Override
	public void createOrMigrate(PersistenceContext pCtx, AbstractRepository repository) {
		// A local lock only serializes callers inside this Vert.x instance; other processes on the
		// same database rely on the UNIQUE constraint and isAlreadyApplied instead.
		Lock lock = this.vertx.sharedData()
				.getLocalLockWithTimeoutAndAwait(SCHEMA_CONTRIBUTION_LOCK, SCHEMA_CONTRIBUTION_LOCK_TIMEOUT);

		try {
			Set<String> repositorySchemaContributionIds = repository.getSchemaContributionIds();

			// Thrown inside the try, so it is caught below and wrapped a second time.
			if (repositorySchemaContributionIds == null)
				throw new GenesisException("Schema contribution ids are not defined for repository "
						+ repository.getClass()
						.getCanonicalName());

			Set<String> schemaContributionIds = this.convertToPackageSchemaContribution(repositorySchemaContributionIds);

			ClassLoader repositoryClassLoader = repository.getClass()
					.getClassLoader();

			this.createOrMigrateForPackage(pCtx, schemaContributionIds, repositoryClassLoader);

			log.info(
					"Successfully created or migrated database schema for repository: {}",
					repository.getClass()
							.getCanonicalName());
		} catch (Exception ex) {
			// Every failure, including GenesisException from deeper calls, is rewrapped with the
			// repository name; the finally block releases the lock in all cases.
			throw new GenesisException(
					"Failed to create or migrate schema for repository: " + repository.getClass()
							.getCanonicalName(),
					ex);
		} finally {
			lock.release();
		}
	}

	public void createOrMigrateForPackage(PersistenceContext pCtx, Set<String> schemaContributionIds,
			ClassLoader classLoader) {

		// An empty set, or one whose ids were all handled earlier, returns without touching the
		// database.
		if (containsNotProcessedIds(schemaContributionIds)) {
			if (this.processedIds.isEmpty())
				this.createSchemaContributionTableIfNotExists(pCtx);

			Set<Tuple> appliedContributions = this.readAppliedContributions(pCtx);
			Map<String, Set<Integer>> contributionsFromOlderSchemaVersion = new LinkedHashMap<>();
			Set<String> appliedContributionIds = new LinkedHashSet<>();

			// Example: an id recorded at version 2 with V3 and V4 files maps to {3, 4}; with no V3
			// file it counts as applied and drops out of the work list.
			for (Tuple appliedContribution : appliedContributions) {
				String contributionId = appliedContribution.getString(0);
				Integer appliedVersion = appliedContribution.getInteger(1);
				Set<Integer> migrationVersions = this
						.collectDefinedMigrationVersionsForCurrentVersion(contributionId, appliedVersion, classLoader);

				if (!migrationVersions.isEmpty())
					contributionsFromOlderSchemaVersion.put(contributionId, migrationVersions);
				else
					appliedContributionIds.add(contributionId);
			}

			// Ids with pending migrations and ids never recorded remain; the map may hold ids of
			// other packages, but only requested ids are looked up in it.
			Set<String> contributionIdsToBeApplied = new LinkedHashSet<>(schemaContributionIds);
			contributionIdsToBeApplied.removeAll(appliedContributionIds);

			this.applyContributions(pCtx, contributionIdsToBeApplied, contributionsFromOlderSchemaVersion, classLoader);
		}
	}

	protected void applyContributions(
			PersistenceContext pCtx,
			Set<String> contributionIdsToBeApplied,
			Map<String, Set<Integer>> contributionsFromOlderSchemaVersion,
			ClassLoader classLoader) {

		try {
			for (String schemaContributionId : contributionIdsToBeApplied) {
				// Skips ids handled in an earlier call or earlier in this loop.
				if (!this.isProcessed(schemaContributionId)) {
					Set<Integer> migrationsToBeApplied = contributionsFromOlderSchemaVersion.get(schemaContributionId);

					if (migrationsToBeApplied == null)
						migrationsToBeApplied = this.definedMigrationsStartingFromVersion1(schemaContributionId,
								classLoader);

					// Null here means the id has no recorded row and no V1 migration, so the
					// create scripts run as version 1; otherwise each migration version runs in
					// ascending order.
					if (migrationsToBeApplied == null)
						this.applyCurrentContribution(pCtx, schemaContributionId, 1, classLoader);
					else
						for (Integer version : migrationsToBeApplied)
							this.applyContribution(pCtx, schemaContributionId, version, classLoader);
				}
			}
		} catch (Exception ex) {
			throw new GenesisException("Failed to apply schema contributions", ex);
		}
	}

	protected Set<Integer> definedMigrationsStartingFromVersion1(
			String schemaContributionId,
			ClassLoader repositoryClassLoader) {

		Set<Integer> migrationVersions =
				this.collectDefinedMigrationVersionsForCurrentVersion(
						schemaContributionId,
						0,
						repositoryClassLoader);

		// Probing starts at version 1, so a non-empty result always begins with 1; null means no
		// V1 file exists.
		return !migrationVersions.isEmpty() && migrationVersions.iterator()
				.next() == 1
						? migrationVersions
						: null;
	}

	protected Set<Integer> collectDefinedMigrationVersionsForCurrentVersion(
			String contributionId,
			int currentVersion,
			ClassLoader repositoryClassLoader) {
		Set<Integer> migrationVersions = new LinkedHashSet<>();
		int version = currentVersion + 1;
		String resourceName = this.composeMigrationFileName(contributionId, version);

		// Stops at the first gap: recorded version 2 with V3, V4 and V6 files yields {3, 4}, and
		// V6 is never reached.
		while (repositoryClassLoader.getResource(resourceName) != null) {
			migrationVersions.add(version);
			version++;

			resourceName = this.composeMigrationFileName(contributionId, version);
		}

		return migrationVersions;
	}

	protected String composeMigrationFileName(String contributionId, int version) {
		// Example: "db/V3__com.acme.orders.sql", resolved relative to the class loader's root.
		return "db/V" + version + "__" + contributionId + ".sql";
	}

	protected void applyContribution(
			PersistenceContext pCtx,
			String schemaContributionId,
			Integer version,
			ClassLoader repositoryClassLoader) {

		// One transaction per version, so earlier versions stay committed when a later one fails,
		// and the exception stops the remaining versions in the caller's loop.
		TransactionContext tCtx = pCtx.beginTransaction();

		try {
			this.readAndApplySqlScript(tCtx, schemaContributionId, version, repositoryClassLoader, "migrate");
			this.processedIds.add(schemaContributionId);
			tCtx.commit();
		} catch (Exception ex) {
			tCtx.rollback();

			// After a rollback, a stored row for this id and version counts as success, so a
			// concurrent applier that won the UNIQUE constraint does not fail this call. In that
			// case the id is not added to processedIds.
			if (!this.isAlreadyApplied(pCtx, schemaContributionId, version))
				throw new GenesisException("Failed to migrate schema contribution id: " + schemaContributionId, ex);
			else
				log.info(
						"Schema contribution has already been migrated '{}'",
						schemaContributionId);
		}
	}

	protected void applyCurrentContribution(
			PersistenceContext pCtx,
			String schemaContributionId,
			int version,
			ClassLoader repositoryClassLoader) {

		TransactionContext tCtx = pCtx.beginTransaction();

		try {
			// Both scripts and both version-1 rows share one transaction, so a failing
			// add-constraints script also rolls back the created tables.
			this.readAndApplySqlScript(tCtx, schemaContributionId, version, repositoryClassLoader, "create-tables");
			this.readAndApplySqlScript(tCtx, schemaContributionId, version, repositoryClassLoader, "add-constraints");
			this.processedIds.add(schemaContributionId);
			tCtx.commit();
		} catch (Exception ex) {
			tCtx.rollback();

			if (!this.isAlreadyApplied(pCtx, schemaContributionId, version))
				throw new GenesisException("Failed to appy schema contribution id: " + schemaContributionId, ex);
			else
				log.info(
						"Schema contribution has already been applied '{}'",
						schemaContributionId);
		}
	}

	protected void readAndApplySqlScript(
			TransactionContext tCtx,
			String schemaContributionId,
			int version,
			ClassLoader repositoryClassLoader,
			String contributionType) {

		// "migrate" selects the numbered db/V file; any other type selects
		// "database/<id>.<type>.sql".
		String resourceName =
				!"migrate".equals(contributionType)
						? this.composeCreateTablesResourceName(schemaContributionId, contributionType)
						: this.composeMigrationFileName(schemaContributionId, version);

		// A missing resource throws IllegalArgumentException, which makes the caller roll back; a
		// resource with no content comes back as null.
		String sqlScript = this.readSqlCommandFromResource(repositoryClassLoader, resourceName);

		if (sqlScript != null)
			tCtx.getClient()
					.query(sqlScript)
					.executeAndAwait();
		else
			sqlScript = "";

		// A row is recorded even when no script ran; tCtx is passed where a PersistenceContext is
		// expected, so the insert uses the transaction's client.
		this.insertSchemaContribution(tCtx, schemaContributionId, version, sqlScript, contributionType);
		log.info("Successfully applied sql script: {}", resourceName);
	}

	protected boolean containsNotProcessedIds(Set<String> schemaContributionIds) {
		for (String schemaContributionId : schemaContributionIds)
			if (!this.isProcessed(schemaContributionId))
				return true;

		return false;
	}

	protected boolean isProcessed(String schemaContributionId) {
		return this.processedIds.contains(schemaContributionId);
	}

	protected String readSqlCommandFromResource(ClassLoader classLoader, String resourceName) {
		InputStream is = classLoader.getResourceAsStream(resourceName);

		if (is != null) {
			// The "\A" delimiter matches only at the start of input, so the whole stream is read
			// as one token; try-with-resources closes the scanner and its stream.
			try (Scanner s = new Scanner(is).useDelimiter("\\A")) {
				return s.hasNext() ? s.next() : null;
			}
		}

		throw new IllegalArgumentException("Resource not found! " + resourceName);
	}

	protected Set<String> convertToPackageSchemaContribution(Set<String> repositorySchemaContributionIds) {
		Set<String> schemaContributionIds = new LinkedHashSet<>();

		for (String repositorySchemaContributionId : repositorySchemaContributionIds)
			schemaContributionIds.add(this.convertToPackageSchemaContribution(repositorySchemaContributionId));

		return schemaContributionIds;
	}

	protected String convertToPackageSchemaContribution(String contributionId) {
		// Example: "com.acme.orders.OrderRepository" becomes "com.acme.orders"; an id with no dot
		// gives lastIndexOf -1, and substring throws StringIndexOutOfBoundsException, which
		// createOrMigrate wraps.
		return contributionId.substring(0, contributionId.lastIndexOf('.'));
	}

	protected String composeCreateTablesResourceName(String schemaContributionId, String contributionType) {
		return "database/" + schemaContributionId + "." + contributionType + ".sql";
	}

	protected void insertSchemaContribution(
			PersistenceContext pCtx,
			String schemaContributionId,
			int version,
			String sqlScript,
			String contributionType) {

		// The primary key is a random UUID, so duplicates are rejected only by the UNIQUE
		// constraint; the checksum is String.hashCode of the script text.
		Tuple parameters =
				Tuple.of(UUID.randomUUID(), schemaContributionId, version, contributionType, sqlScript, sqlScript
						.hashCode());

		// Blocks the calling thread until the insert finishes; a duplicate (id, version, type)
		// triple fails here.
		pCtx.getClient()
				.preparedQuery(INSERT_CONTRIBUTION_IDS)
				.execute(parameters)
				.await()
				.indefinitely();
	}

	protected void createSchemaContributionTableIfNotExists(PersistenceContext pCtx) {
		// IF NOT EXISTS lets repeated calls pass over an existing table.
		pCtx.getClient()
				.query(CREATE_CONTRIBUTION_TABLE)
				.executeAndAwait();
	}

	protected Set<Tuple> readAppliedContributions(PersistenceContext pCtx) {
		RowSet<Row> rows =
				pCtx.getClient()
						.query(SELECT_APPLIED_CONTRIBUTION_IDS)
						.executeAndAwait();

		// A HashSet, so the order in which recorded ids are examined is unspecified.
		Set<Tuple> appliedContributions = new HashSet<>();

		for (Iterator<Row> iterator = rows.iterator(); iterator.hasNext();) {
			Row row = iterator.next();
			Tuple tuple = Tuple.of(row.getString(0), row.getInteger(1));
			appliedContributions.add(tuple);
		}

		return appliedContributions;
	}

	protected boolean isAlreadyApplied(PersistenceContext pCtx, String schemaContributionId, int version) {
		try {
			RowSet<Row> rows =
					pCtx.getClient()
							.preparedQuery(SELECT_CONTRIBUTION_VERSION)
							.execute(Tuple.of(schemaContributionId, version))
							.await()
							.indefinitely();

			// Any row for the id and version matches, whatever its type.
			return rows.size() > 0;
		} catch (Exception ex) {
			// Query failures are logged and reported as not applied, so the caller rethrows the
			// original failure.
			log.error(
					"Failed to select schema contribution id '{}'",
					schemaContributionId,
					ex);

			return false;
		}
	}

}
