/*
 * Builds a Spring web context whose handler mapping serves handler objects registered at runtime
 * under the /api prefix, and runs it in embedded Tomcat. An interceptor on that mapping reads
 * @Secured through the metadata source to decide access. main puts the users file path into the
 * environment before refresh, so the userDetailsService bean can resolve ${users}. It then
 * registers the handler classes named on the command line, and only after that starts Tomcat.
 * Tomcat gets a dispatcher servlet and a security filter proxy, both backed by the same context,
 * so a request passes HTTP Basic authentication in the filter chain before the dispatcher and
 * interceptor see it.
 */
package io.toro.martini.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Joins the dynamic handler mapping, its security interceptor and the metadata source, and starts
 * them in embedded Tomcat, since nothing else creates the package-private mapping.
 */
@Configuration
@EnableWebSecurity
public class DynamicRequestMappingConfiguration
{
    @Bean
    DynamicRequestMappingHandlerMapping dynamicRequestMappingHandlerMapping(DynamicRequestMappingSecurityInterceptor interceptor)
    {
        // Each registered handler's paths are served under this prefix, so a class mapped to
        // /greeting answers at /api/greeting/hello.
        DynamicRequestMappingHandlerMapping mapping = new DynamicRequestMappingHandlerMapping("/api");
        // Secured is the only annotation the metadata source reads.
        mapping.setWatchedAnnotations(Collections.singletonList(Secured.class));
        // Attaching the interceptor to this mapping means the access check runs on the handlers
        // this mapping resolves.
        mapping.setInterceptors(interceptor);
        return mapping;
    }

    @Bean
    DynamicRequestMappingSecurityInterceptor dynamicRequestMappingSecurityInterceptor(AuthenticationConfiguration authentication) throws Exception
    {
        DynamicRequestMappingSecurityInterceptor interceptor = new DynamicRequestMappingSecurityInterceptor(new SecuredAnnotationSecurityMetadataSource());
        // The manager comes from the shared AuthenticationConfiguration, which is built around the
        // UserDetailsService bean below, so the interceptor and HTTP Basic check the same users.
        interceptor.setAuthenticationManager(authentication.getAuthenticationManager());
        // AffirmativeBased grants access as soon as one voter grants. RoleVoter votes on ROLE_
        // attributes, so with ROLE_ADMIN and ROLE_OWNER a user holding either one passes.
        interceptor.setAccessDecisionManager(new AffirmativeBased(Arrays.asList(new RoleVoter(), new AuthenticatedVoter())));
        return interceptor;
    }

    /**
     * No URL rules: the interceptor checks each handler, and the chain turns its denials into 401
     * for a caller without credentials and 403 for a user without the role.
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception
    {
        // HTTP Basic reads credentials from the Authorization header of each request. With CSRF
        // disabled, state-changing requests need no token.
        return http.httpBasic(Customizer.withDefaults()).csrf(AbstractHttpConfigurer::disable).build();
    }

    /**
     * Users in the file named by the property users, as name={noop}password,ROLE_A,ROLE_B.
     */
    @Bean
    UserDetailsService userDetailsService(@Value("${users}") String users) throws IOException
    {
        // The path is resolved on the file system, not the classpath, and a missing file makes the
        // bean fail with IOException, so the context cannot refresh.
        return new InMemoryUserDetailsManager(PropertiesLoaderUtils.loadProperties(new FileSystemResource(users)));
    }

    /**
     * Arguments: the users file, then the handler classes, each registered under its class name.
     * The port comes from -Dport.
     */
    public static void main(String[] args) throws Exception
    {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(DynamicRequestMappingConfiguration.class);
        // This must happen before refresh, because ${users} is resolved when the
        // userDetailsService bean is created. addFirst puts it ahead of other property sources.
        // With no arguments, args[0] throws ArrayIndexOutOfBoundsException.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("args", Collections.singletonMap("users", args[0])));
        context.refresh();

        DynamicRequestMappingHandlerMapping mapping = context.getBean(DynamicRequestMappingHandlerMapping.class);
        // With args users.properties and com.example.A, one handler is registered under the key
        // com.example.A. Each class needs a no-argument constructor that can be called from here.
        for (String name : Arrays.copyOfRange(args, 1, args.length))
            mapping.register(name, Class.forName(name).getDeclaredConstructor().newInstance());

        Tomcat tomcat = new Tomcat();
        // -Dport=9090 gives 9090; an absent or non-numeric value gives 8080.
        tomcat.setPort(Integer.getInteger("port", 8080));
        // Calling getConnector creates the default HTTP connector; without it, the port set above
        // has nothing to listen on.
        tomcat.getConnector();
        tomcat.addContext("", null).addServletContainerInitializer((classes, servletContext) -> {
            servletContext.addServlet("dispatcher", new DispatcherServlet(context)).addMapping("/");
            servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain", context))
                    .addMappingForUrlPatterns(null, false, "/*");
        }, null);
        tomcat.start();
        // Blocks the main thread until the server shuts down.
        tomcat.getServer().await();
    }
}
