/*
 * Provides fast mutual authentication between a client and a server that already share a session
 * key, with no third party involved. The client sends its nonce masked with H(SK). The server
 * unmasks it, proves it knows SK with Rc, and sends its own masked nonce. The client checks Rc,
 * unmasks the server nonce and answers with Rs, which the server checks. Each side keeps its nonce
 * in the outer object, so its Precalculate and Postcalculate must come from the same instance and
 * run in that order.
 */
package garvotec.protocol;

import garvotec.secret.SessionKey;

/**
 * Mutual authentication reusing an already shared session key.
 */
public class RapidAuthentication {
    /**
     * When reuse session key, the Client.
     */
    public static class Client extends ProtocolContext {

        protected byte[] IDc;

        protected byte[] IDs;

        protected byte[] SK;

        /**
         * The owner ID becomes this client's IDc and the sharer ID the server's IDs; Server reads
         * the two IDs the other way round, so each side must load a key stored from its own point
         * of view.
         */
        public void setSessionKey(SessionKey SK) {
            this.SK = SK.getKeyValue();
            this.IDc = SK.getOwnerID();
            this.IDs = SK.getSharerID();
        }

        /**
         * Client nonce, kept so Postcalculate can recompute Rc.
         */
        protected byte[] Nc;

        protected byte[] _Nc;

        protected byte[] Rc;

        protected byte[] _Ns;

        protected byte[] _Rc;

        protected byte[] Ns;

        protected byte[] Rs;

        /**
         * Client make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {

            public byte[] get_Nc() {
                return Client.this._Nc;
            }

            /**
             * Runs after setSessionKey; _Nc is the only value this step sends.
             */
            public void calculate() {
                // Randomize Nc
                Client.this.Nc = Client.this.util.random();
                // _Nc = H(SK) ^ Nc
                Client.this._Nc = Client.this.util.xor(
                        Client.this.util.hash(Client.this.SK),
                        Client.this.Nc);
            }

        }

        /**
         * Client make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {
            // Preset Rc and _Ns received from the server
            public void setRc(byte[] Rc) {
                Client.this.Rc = Rc;
            }

            public void set_Ns(byte[] _Ns) {
                Client.this._Ns = _Ns;
            }

            /**
             * Read only after calculate succeeds; Rs is the reply sent to the server.
             */
            public byte[] getRs() {
                return Client.this.Rs;
            }

            /**
             * Rc binds the server identifier, SK and the client nonce, so a match shows that the
             * server unmasked Nc with the same SK. Only then is Ns unmasked and Rs built. On a
             * mismatch Rs is not assigned, and getRs returns whatever it held before, which is
             * null on a fresh Client.
             */
            public void calculate() throws IntegrityCheckException {
                // _Rc = H(IDs, SK, Nc)
                Client.this._Rc = Client.this.util.hash(Client.this.IDs, Client.this.SK, Client.this.Nc);
                // verify
                if (Client.this.util.equals(Client.this._Rc, Client.this.Rc)) {
                    // Ns = H(SK) ^ _Ns
                    Client.this.Ns = Client.this.util.xor(
                            Client.this.util.hash(Client.this.SK),
                            Client.this._Ns);
                    // Rs = H(IDc, SK, Ns)
                    Client.this.Rs = Client.this.util.hash(Client.this.IDc, Client.this.SK, Client.this.Ns);
                } else {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("RA_S2C.Rc");
                }
            }
        }
    }

    /**
     * When reuse session key, the Server.
     */
    public static class Server extends ProtocolContext {

        protected byte[] IDs;

        protected byte[] IDc;

        protected byte[] SK;

        /**
         * Mirror of the client setter: the owner is this server's IDs and the sharer is the
         * client's IDc.
         */
        public void setSessionKey(SessionKey SK) {
            this.SK = SK.getKeyValue();
            this.IDs = SK.getOwnerID();
            this.IDc = SK.getSharerID();
        }

        protected byte[] _Nc;

        protected byte[] Nc;

        protected byte[] Rc;

        /**
         * Server nonce, drawn in Precalculate and needed by Postcalculate to recompute Rs.
         */
        protected byte[] Ns;

        protected byte[] _Ns;

        protected byte[] Rs;

        protected byte[] _Rs;

        /**
         * Server make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            // preset _Nc received from the client
            public void set_Nc(byte[] _Nc) {
                Server.this._Nc = _Nc;
            }

            public byte[] getRc() {
                return Server.this.Rc;
            }

            public byte[] get_Ns() {
                return Server.this._Ns;
            }

            /**
             * Makes no check of its own: if the client used a different SK, Nc comes out
             * different, and the resulting Rc fails at the client. Ns is drawn after Rc is
             * computed, and neither value depends on the other.
             */
            public void calculate() {
                //Nc = H(SK) ^ _Nc
                Server.this.Nc = Server.this.util.xor(
                        Server.this.util.hash(Server.this.SK),
                        Server.this._Nc);
                // Rc = H(IDs, SK, Nc)
                Server.this.Rc = Server.this.util.hash(Server.this.IDs, Server.this.SK, Server.this.Nc);
                // Randomize Ns
                Server.this.Ns = Server.this.util.random();
                // _Ns = H(SK) ^ Ns
                Server.this._Ns = Server.this.util.xor(
                        Server.this.util.hash(Server.this.SK),
                        Server.this.Ns);
            }

        }

        /**
         * Server make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {
            // Preset Rs received from the client
            public void setRs(byte[] Rs) {
                Server.this.Rs = Rs;
            }

            /**
             * Rs uses IDc where Rc used IDs, and the server nonce where Rc used the client nonce.
             * Success is signalled only by returning without an exception.
             */
            public void calculate() throws IntegrityCheckException {
                // _Rs = H(IDc, SK, Ns)
                Server.this._Rs = Server.this.util.hash(Server.this.IDc, Server.this.SK, Server.this.Ns);
                // verify
                if (!Server.this.util.equals(Server.this._Rs, Server.this.Rs)) {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("RA_C2S2.Rs");
                }
            }
        }
    }
}
