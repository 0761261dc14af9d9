package garvotec.netty.session.register;

import garvotec.netty.session.SessionRequest;

/**
 * a container for all request SessionHandler need for Registration
 *
 */
public class RegistrationRequest implements SessionRequest
{
}
