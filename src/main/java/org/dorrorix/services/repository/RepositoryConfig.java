/*
 * Spring configuration that imports services-config.xml and exposes one SecurityProvider bean, a
 * RepositorySecurityProvider built from the injected institution registry.
 */
package org.dorrorix.services.repository;

import org.dorrorix.security.SecurityProvider;
import org.dorrorix.services.InstitutionRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * Spring configuration for the repository components of the services app.
 */
@Configuration
@ImportResource("classpath:services-config.xml")
public class RepositoryConfig
{

    @Autowired
    private InstitutionRegistry registry;

    @Bean
    public SecurityProvider securityProvider()
    {
        // The registry decides which institutions get a repository client; see the constructor
        // that takes it.
        return new RepositorySecurityProvider(registry);
    }
}
