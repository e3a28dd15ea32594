/*
 * Scans packages for DAO classes and creates one instance of each through the injector once
 * injection is done. setup runs the subclass's register first, which fills basePackages;
 * scanPackages then searches the "entity" and "dao" subpackages of each base package.
 * createDaoInstances last turns the collected classes into instances. Entity classes are only
 * logged. getDaos and getDaoPackages expose the results after setup.
 */
package org.cyreto.genesis.vertx.common.registry;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.common.persistence.GenesisDao;
import org.cyreto.genesis.vertx.common.persistence.GenesisEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenesisRegistry {

    private static final Logger log = LoggerFactory.getLogger(GenesisRegistry.class);
    private static final String[] DEFAULT_SUB_PACKAGES = new String[]{"entity", "dao"};
    private List<String> basePackages = new ArrayList<>();
    /**
     * Package name mapped to the DAO classes found in it, in scan order; only scanned classes
     * appear, so DAOs added through registerDao are not listed by getDaoPackages.
     */
    private Map<String, List<Class<? extends GenesisDao<?>>>> daoMap = new LinkedHashMap<>();
    private Set<Class<? extends GenesisDao<?>>> daoClasses = new LinkedHashSet<>();
    /**
     * Instances from scanning and from registerDao together; a duplicate is dropped only if the
     * DAO's equals says so.
     */
    private Set<GenesisDao<? extends GenesisEntity>> daos = new LinkedHashSet<>();
    @Inject private Injector injector;


    /**
     * Runs after field injection, so injector is set when register and createDaoInstances need it.
     */
    @PostConstruct
    public void setup() {

        register();

        if (basePackages.isEmpty())
            log.warn("No packages registered in {}", getClass().getCanonicalName());

        // The timing covers both scanning and instance creation.
        long beginScan = System.currentTimeMillis();
        scanPackages();
        createDaoInstances();
        long endScan = System.currentTimeMillis();
        log.info("Scanned packages in {} ms", endScan - beginScan);
    }

    public Collection<GenesisDao<? extends GenesisEntity>> getDaos() {
        return daos;
    }

    protected void createDaoInstances() {
        // A DAO that cannot be created is logged and skipped, so the rest are still created.
        for (Class<? extends GenesisDao<?>> daoClass : daoClasses) {

            try {
                GenesisDao<?> dao = injector.getInstance(daoClass);
                daos.add(dao);
                log.info("Created DAO {}", daoClass.getCanonicalName());
            } catch (Exception ex) {
                log.error("Failed to create instance of DAO " + daoClass.getCanonicalName(), ex);
            }
        }
    }

    /**
     * Subclasses call registerPackage and/or registerDao here; it runs before any scanning.
     */
    protected abstract void register();

    public void registerPackage(String pkg) {

        basePackages.add(pkg);
    }

    /**
     * Creates the instance immediately, outside the scan, so the class needs no registered
     * package.
     */
    protected void registerDao(Class<? extends GenesisDao<?>> daoClass) {
        daos.add(injector.getInstance(daoClass));
    }

    public Set<String> getDaoPackages() {
        return daoMap.keySet();
    }

    protected void scanPackages() {

        // Without packages ClassGraph would accept every package, so nothing is scanned.
        if (basePackages.isEmpty())
            return;

        try (ScanResult scanResult = createScanner().scan()) { //Assign scanResult in try-with-resources

            for (ClassInfo entityClassInfo : scanResult.getAllClasses()) {  //Notice we're calling getAllClasses() here, instead of getAllStandardClasses()
                // Abstract classes cannot be instantiated by the injector, so they are neither
                // logged nor collected.
                if (entityClassInfo.isAbstract())
                    continue;

                try {
                    Class<?> classInPackage = entityClassInfo.loadClass();

                    // The entity check comes first, so a class that is both entity and DAO is
                    // never collected as a DAO.
                    if (GenesisEntity.class.isAssignableFrom(classInPackage)) {
                        log.debug("Entity class: {}", entityClassInfo.getName());
                    } else if (GenesisDao.class.isAssignableFrom(classInPackage)) {
                        log.debug("Dao class: {}", entityClassInfo.getName());
                        //noinspection unchecked
                        Class<? extends GenesisDao<?>> daoClass = (Class<? extends GenesisDao<?>>) classInPackage;

                        String packageName = classInPackage.getPackage().getName();
                        List<Class<? extends GenesisDao<?>>> daoClassesOfPackage = daoMap.get(packageName);
                        if (daoClassesOfPackage == null) {
                            daoClassesOfPackage = new ArrayList<>();
                            daoMap.put(packageName, daoClassesOfPackage);
                        }

                        daoClassesOfPackage.add(daoClass);
                        daoClasses.add(daoClass);

                    } else {
                        log.trace("Class: {}", entityClassInfo.getName());
                    }
                } catch (Exception ex) {
                    // Any class that fails to load aborts the whole scan and with it setup.
                    throw new RuntimeException("Failed to load class: " + entityClassInfo.getName());
                }
            }
        }
    }

    protected ClassGraph createScanner() {
        // Non-recursive, so a class in a deeper package such as base.dao.impl is not found.
        return new ClassGraph().acceptPackagesNonRecursive(getPackagesToScan());
    }

    /**
     * For base package "com.app" and the default subpackages this yields "com.app.entity" and
     * "com.app.dao".
     */
    protected String[] getPackagesToScan() {
        List<String> packagesToScan = new ArrayList<>();

        for (String pkg : basePackages) {
            for (String subPackage : getSubPackages()) {
                packagesToScan.add(pkg + "." + subPackage);
            }
        }

        return packagesToScan.toArray(new String[packagesToScan.size()]);
    }

    protected String[] getSubPackages() {
        return DEFAULT_SUB_PACKAGES;
    }
}
