/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.License): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A licence. Licences only come from a {@link LicenseStore} after their signature was verified; the stand-in
 * verifies none.
 */
public abstract class License {

    /**
     * The kinds of host identifiers a licence can be bound to.
     */
    public static final List<HostIdentifierFactory<? extends HostIdentifier>> hostIdentifierFactories =
        Collections.singletonList(new HostIdentifierFactory<>(HostMACs.class, "MAC addresses"));

    /** @return the licence type */
    public abstract LicenseTypes getLicenseName();

    /** @return the last day the licence is valid */
    public abstract LocalDate getExpirationDay();

    /** @return the period after expiry during which the licence still works */
    public abstract Period getGrace();

    /** @return the period before expiry in which a warning is given */
    public abstract Period getWarnPeriod();

    /** @return the company the licence was issued to */
    public abstract String getCompany();

    /** @return the customer the licence was issued to */
    public abstract String getCustomer();

    /** @return a comment */
    public abstract String getComment();

    /** @return the users the licence allows */
    public abstract List<String> getAllowedUsers();

    /** @return the maximum number of users */
    public abstract int getMaximumUsers();

    /** @return the maximum number of consumers */
    public abstract int getMaximumConsumers();

    /** @return the maximum number of cores */
    public abstract int getMaximumCores();

    /** @return the signed licence text */
    public abstract String getLicenseString();

    /**
     * @param <T> the identifier type
     * @param type the identifier class
     * @return the host identifier of that type the licence is bound to, if any
     */
    public abstract <T extends HostIdentifier> Optional<T> getHostidentifier(Class<T> type);
}
