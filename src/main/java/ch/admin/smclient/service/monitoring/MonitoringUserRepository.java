/*
 * Looks up a monitored user by logic sedex id and joins in the user's organisation to build one
 * MonitoringUser object.
 */
package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.monitoring.model.MonitoringUser.Organization;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the users that the monitoring watches, with their organisation.
 */
@Repository
public class MonitoringUserRepository {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * @return the user of that sedex id, or null when there is none
     */
    public MonitoringUser findByLogicSedexId(String logicSedexId) {
        // The inner join means a user whose organization_id matches no organisation row is not
        // found and yields null; the organisation e-mail is aliased to org_email so it does not
        // clash with the user's email column.
        List<MonitoringUser> users = jdbcTemplate.query("select u.logic_sedex_id, u.lastname, u.email, o.id, o.name, o.email as org_email"
                        + " from monitoring_user u join monitoring_organization o on o.id = u.organization_id where u.logic_sedex_id = ?",
                (rs, row) -> new MonitoringUser(rs.getString("logic_sedex_id"), rs.getString("lastname"), rs.getString("email"),
                        new Organization(rs.getLong("id"), rs.getString("name"), rs.getString("org_email"))),
                logicSedexId);
        // If several rows match, only the first one returned is used.
        return users.isEmpty() ? null : users.get(0);
    }
}
