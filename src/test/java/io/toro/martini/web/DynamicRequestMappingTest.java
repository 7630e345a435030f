/*
 * Tests the dynamic mapping by loading the same configuration, with users read from
 * stubs/users.properties, and sending MockMvc requests through the security filter chain. Each
 * test registers handler objects under keys and checks status codes and bodies. tearDown resets
 * the validator and unregisters every key the tests use, because the mapping bean lives in a
 * context shared across tests. The get helper sends each user's name as the password, so the users
 * file must let user and admin authenticate that way.
 */
package io.toro.martini.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.annotation.Secured;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;

/**
 * Runs requests through the configuration that the start uses, with its security filter chain.
 */
@SpringJUnitWebConfig(DynamicRequestMappingConfiguration.class)
@TestPropertySource(properties = "users=stubs/users.properties")
class DynamicRequestMappingTest
{
    /**
     * Has two mapped methods and one without a mapping annotation, which must not become a
     * handler.
     */
    @RestController
    @RequestMapping("/greeting")
    public static class Greeting
    {
        @GetMapping("/hello")
        public String hello() { return "hello"; }

        @Secured("ROLE_ADMIN")
        @GetMapping("/admin")
        public String admin() { return "admin"; }

        public String unmapped() { return "unmapped"; }
    }

    @RestController
    public static class Plain
    {
        @GetMapping("/plain")
        public String plain() { return "plain"; }
    }

    @RestController
    @Secured({"ROLE_ADMIN", "ROLE_OWNER"})
    @RequestMapping("/typed")
    public static class TypeSecured
    {
        @Secured("ROLE_USER")
        @GetMapping("/user")
        public String user() { return "typed"; }
    }

    @Autowired
    WebApplicationContext context;

    @Autowired
    DynamicRequestMappingHandlerMapping mapping;

    MockMvc mvc;

    @BeforeEach
    void setUp()
    {
        // webAppContextSetup does not add servlet filters by itself. Without this filter, no
        // authentication happens and the 401 and 403 cases would not come from the chain.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
    }

    @AfterEach
    void tearDown()
    {
        // validatorRejectsMappings installs a restrictive validator, so it is reset to accept
        // everything before the next test's registrations. Unregistering a key that holds nothing
        // is expected not to throw.
        mapping.setMappingValidator(info -> true);
        for (String key : List.of("greeting", "plain", "typed"))
            mapping.unregister(key);
    }

    @Test
    void registerServesMappedMethodsUnderPrefix() throws Exception
    {
        Greeting greeting = new Greeting();
        mapping.register("greeting", greeting);
        mapping.register("plain", new Plain());

        assertResponse(200, "hello", get("/api/greeting/hello", null));
        assertResponse(200, "plain", get("/api/plain", null));
        // Only methods with a mapping annotation become handler methods, so the set is hello and
        // admin, not unmapped.
        Set<String> served = mapping.getHandlerMethods().values().stream()
                .filter(method -> method.getBean() == greeting)
                .map(method -> method.getMethod().getName())
                .collect(Collectors.toSet());
        assertEquals(Set.of("hello", "admin"), served);
    }

    @Test
    void registerAgainReplacesAndUnregisterRemoves() throws Exception
    {
        mapping.register("plain", new Plain());
        // Registering again under "plain" drops /api/plain and serves Greeting's paths in its
        // place.
        mapping.register("plain", new Greeting());
        assertEquals(404, get("/api/plain", null).getStatus());
        assertEquals(200, get("/api/greeting/hello", null).getStatus());

        // A path taken under another key is refused and left to that key.
        assertThrows(IllegalStateException.class, () -> mapping.register("greeting", new Greeting()));
        // Register under "greeting" was refused, so this key holds nothing. Unregistering it, or
        // an unknown key, must leave what "plain" holds in place.
        mapping.unregister("greeting");
        mapping.unregister("unknown");
        // The test expects registering null neither to throw nor to remove the mapping that
        // "plain" already holds.
        mapping.register("plain", null);
        assertEquals(200, get("/api/greeting/hello", null).getStatus());

        mapping.unregister("plain");
        assertEquals(404, get("/api/greeting/hello", null).getStatus());
    }

    @Test
    void validatorRejectsMappings() throws Exception
    {
        // Patterns are compared with the /api prefix applied. Only hello passes, so admin answers
        // 404 even for an admin user, because there is no handler left to secure.
        mapping.setMappingValidator(info -> info.getPatternValues().contains("/api/greeting/hello"));
        mapping.register("greeting", new Greeting());

        assertEquals(200, get("/api/greeting/hello", null).getStatus());
        assertEquals(404, get("/api/greeting/admin", "admin").getStatus());
    }

    @Test
    void securedChecksRoles() throws Exception
    {
        mapping.register("greeting", new Greeting());

        // No credentials gives 401, and a user without ROLE_ADMIN gives 403.
        assertEquals(401, get("/api/greeting/admin", null).getStatus());
        assertEquals(403, get("/api/greeting/admin", "user").getStatus());
        assertResponse(200, "admin", get("/api/greeting/admin", "admin"));
    }

    @Test
    void typeLevelSecuredWinsOverMethod() throws Exception
    {
        mapping.register("typed", new TypeSecured());

        // The class-level roles ROLE_ADMIN and ROLE_OWNER apply instead of ROLE_USER, so user is
        // denied and admin passes.
        assertEquals(403, get("/api/typed/user", "user").getStatus());
        assertResponse(200, "typed", get("/api/typed/user", "admin"));
    }

    @Test
    void metadataSourceReadsSecuredValuesOfDynamicHandlerMethodsOnly()
    {
        TypeSecured typed = new TypeSecured();
        mapping.register("typed", typed);
        HandlerMethod method = mapping.getHandlerMethods().values().stream()
                .filter(handlerMethod -> handlerMethod.getBean() == typed).findFirst().orElseThrow();
        SecuredAnnotationSecurityMetadataSource source = new SecuredAnnotationSecurityMetadataSource();

        List<String> roles = source.getAttributes(method).stream()
                .map(ConfigAttribute::getAttribute).collect(Collectors.toList());
        assertEquals(List.of("ROLE_ADMIN", "ROLE_OWNER"), roles);
        // A HandlerMethod built directly from the bean, rather than taken from the mapping, is
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> source.getAttributes(new HandlerMethod(typed, method.getMethod())));
    }

    private MockHttpServletResponse get(String path, String user) throws Exception
    {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get(path);
        if (user != null)
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        return mvc.perform(request).andReturn().getResponse();
    }

    private static void assertResponse(int status, String body, MockHttpServletResponse response) throws Exception
    {
        assertEquals(status, response.getStatus());
        assertEquals(body, response.getContentAsString());
    }
}
