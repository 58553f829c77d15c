package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the domain table.
 */
@Repository
public class DomainRepository {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * @return the domain of that name, or null when there is none
     */
    public Domain findByName(String name) {
        List<Domain> domains = jdbcTemplate.query("select id, name from domain where name = ?",
                (rs, row) -> new Domain(rs.getLong("id"), rs.getString("name")), name);
        return domains.isEmpty() ? null : domains.get(0);
    }
}
