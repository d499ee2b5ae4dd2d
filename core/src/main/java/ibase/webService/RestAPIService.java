package ibase.webService;

/**
 * Base class of the REST services.
 */
public class RestAPIService
{
}
