/*
 * Turns license objects into REST response builders for license listings and admin views.
 * convertMasterLicense describes a master license together with the users holding licenses derived
 * from it. convertLicense describes a server license and adds live account counts from the
 * LoginManager service. Both add a label/value pair for each host identifier the license carries,
 * and at most one expiry message chosen by comparing today with the expiration day, grace and warn
 * periods. Callers get the builder back and may add controls before building it.
 */
package com.talbetia.enterprise.server.rest.impl.v4.licenses;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.LoginManager;
import com.talbetia.enterprise.server.application.LoginManager.AccountType;
import com.talbetia.enterprise.server.rest.api.v4.admin.ent.LicenseInfo;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseTie;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.licenses.DerivedLicense;
import com.talbetia.licenses.HostIdentifier;
import com.talbetia.licenses.HostIdentifierFactory;
import com.talbetia.licenses.HostMACs;
import com.talbetia.licenses.License;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Abstract license REST service implementation.
 *
 */
public class AbstractLicenseRESTService extends AbstractRESTService {
    /**
     * Converts the given license into a Mason object.
     *
     * @param lic The license
     * @param issuedLicenses A list of all derived licenses issued for the instance of KNIME Server.
     * @return The corresponding Mason object.
     */
    protected MasterLicenseInfo.MasterLicenseInfoBuilder convertMasterLicense(
        final License lic, final List<DerivedLicense> issuedLicenses) {
        // Seeds the builder with the master's name, expiration, company and customer; only the
        // user maximum is carried over as a limit.
        MasterLicenseInfo.MasterLicenseInfoBuilder b = MasterLicenseInfo.builder(lic.getLicenseName().toString(),
            lic.getExpirationDay(), lic.getCompany(), lic.getCustomer())
            .userLimit(lic.getMaximumUsers())
            .comment(lic.getComment());

        // Factories whose identifier type the license lacks are skipped, so the builder receives
        // only identifiers actually bound in the license.
        for (HostIdentifierFactory<? extends HostIdentifier> f : License.hostIdentifierFactories) {
            lic.getHostidentifier(f.getHostIdentifierClass()).ifPresent(hi -> {
                b.hostIdentifiers(f.getLabel(), hi.toString());
            });
        }
        final LocalDate now = LocalDate.now();
        // Branches run from most to least severe, so at most one message is added. With grace 14
        // days and today five days past expiration E, the first test fails (E+14 is not before
        // E+5), the second holds, and the message says 9 days remain. isBefore is strict, so on
        // the expiration day itself the third branch runs and reports 0 days when the warn period
        // is positive.
        if (lic.getExpirationDay().plus(lic.getGrace()).isBefore(now)) {
            b.addMessage("Master license has expired on " + lic.getExpirationDay() + ".");
        } else if (lic.getExpirationDay().isBefore(now)) {
            b.addMessage("Master license has expired on " + lic.getExpirationDay()
            + " but server will work for another "
            + ChronoUnit.DAYS.between(now, lic.getExpirationDay().plus(lic.getGrace())) + " days.");
        } else if (lic.getExpirationDay().minus(lic.getWarnPeriod()).isBefore(now)) {
            b.addMessage(
                "Master license will expire in " + ChronoUnit.DAYS.between(now, lic.getExpirationDay()) + " days.");
        }

        // Only derived licenses issued under this master's license name contribute ties.
        List<DerivedLicense> licenses =
            issuedLicenses.stream().filter(l -> l.getLicenseName() == lic.getLicenseName())
                .collect(Collectors.toList());
        // distinct() keeps one entry per user even when the user appears in several derived
        // licenses.
        List<String> users =
            licenses.stream().flatMap(l -> l.getAllowedUsers().stream()).distinct().collect(Collectors.toList());
        for (String u : users) {
            // Each derived license listing the user becomes one tie holding its id and its host
            // MACs, or an empty list when it carries no HostMACs identifier.
            List<LicenseTie> ties = licenses.stream().filter(l -> l.getAllowedUsers().contains(u))
                .map(l -> new LicenseTie(l.getKnimeId(),
                    l.getHostidentifier(HostMACs.class).map(hm -> hm.getHostMACs()).orElse(Collections.emptyList())))
                .collect(Collectors.toList());
            b.licenseTie(u, ties);
        }
        return b;
    }


    /**
     * Converts the given license into a Mason object.
     *
     * @param lic The license
     * @return The corresponding Mason object.
     */
    protected LicenseInfo.LicenseInfoBuilder convertLicense(final License lic) {
        // Unlike the master variant, limits are reported per account type: User against the user
        // maximum and Consumer against the consumer maximum.
        LicenseInfo.LicenseInfoBuilder b =
            LicenseInfo.builder(lic.getLicenseName().toString(), lic.getExpirationDay(), lic.getCompany(),
                lic.getCustomer()).allowedUsers(lic.getAllowedUsers()).maximumCores(lic.getMaximumCores())
                .comment(lic.getComment())
                .userLimits(AccountType.User.toString(), lic.getMaximumUsers())
                .userLimits(AccountType.Consumer.toString(), lic.getMaximumConsumers());

        // Active users come from the login manager's current state for each account type, so the
        // result can differ between calls for the same license.
        final LoginManager loginManager = ApplicationContext.getDefault().getService(LoginManager.class);
        for (AccountType at : AccountType.values()) {
            b.activeUsers(at.toString(), loginManager.getUsers(at));
        }

        for (HostIdentifierFactory<? extends HostIdentifier> f : License.hostIdentifierFactories) {
            lic.getHostidentifier(f.getHostIdentifierClass()).ifPresent(hi -> {
                b.hostIdentifiers(f.getLabel(), hi.toString());
            });
        }
        final LocalDate now = LocalDate.now();
        // Same three-way expiry rule as convertMasterLicense, with messages naming the license
        // instead of the master license.
        if (lic.getExpirationDay().plus(lic.getGrace()).isBefore(now)) {
            b.addMessage("License has expired on " + lic.getExpirationDay() + ".");
        } else if (lic.getExpirationDay().isBefore(now)) {
            b.addMessage("License has expired on " + lic.getExpirationDay()
            + " but server will work for another "
            + ChronoUnit.DAYS.between(now, lic.getExpirationDay().plus(lic.getGrace())) + " days.");
        } else if (lic.getExpirationDay().minus(lic.getWarnPeriod()).isBefore(now)) {
            b.addMessage("License will expire in " + ChronoUnit.DAYS.between(now, lic.getExpirationDay()) + " days.");
        }

        // Uses <=, so the message appears once the count equals the limit; a maximum of 0 triggers
        // it even with no users.
        if (lic.getMaximumUsers() <= loginManager.getUsers(AccountType.User).size()) {
            b.addMessage("Maximum number of users has been reached.");
        }
        if (lic.getMaximumConsumers() <= loginManager.getUsers(AccountType.Consumer).size()) {
            b.addMessage("Maximum number of consumers has been reached.");
        }
        return b;
    }
}
