/*
 * Defines the five rapid-authentication wire messages as SessionMessage subclasses, each with
 * fixed-length byte fields and a static Builder made from its own class. C2S or C2SWithToken and
 * then C2S2 go from client to server, while S2C and then S2C2 go from server to client. The
 * handlers fill outgoing messages from a ProtocolCalculator with getResult and feed incoming ones
 * into one with setInput. The static builders set gathers all five builders in one collection.
 */
package garvotec.netty.session.keyshare.ra;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.protocol.TokenEngine;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class RapidAuthenticationMessage {

    /**
    ***********************************
    * Session Messages in Rapid-Authenticating
    ***********************************
    */
    // c->s: _Nc
	public static class C2S
	extends SessionMessage {
		/**
		 * Client parameter, PARA_LENGTH bytes long.
		 */
		private byte[] _Nc;
        public static final int _Nc_length = CipherUtil.PARA_LENGTH;

		// builder
		public static final Builder builder;
		static {
			try {
				// If the builder cannot be made, the RuntimeException aborts static
				// initialization, so this message class cannot be loaded.
				builder = new SessionMessage.Builder(C2S.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

        // deallocator
        @Override
        protected void deallocate() {
        }

		// getter
        public byte[] get_Nc() {
            return _Nc;
        }
        // setter
        public void set_Nc(byte[] _Nc) {
            // Stores whatever chkLen returns for the given array and _Nc_length, rather than the
            // argument itself.
            this._Nc = chkLen(_Nc, _Nc_length);
        }

		// get builder
		public Builder getBuilder() {
			// Every instance returns the one static builder of its class.
			return builder;
		}
	}
    // c->s: TK, _Nc
	public static class C2SWithToken
	extends SessionMessage {
		private byte[] TK;
		private byte[] _Nc;
    	/**
    	 * The token's length comes from the token engine, not from CipherUtil like the protocol
    	 * parameters.
    	 */
    	public static final int TK_length = TokenEngine.TOKEN_LENGTH;
    	public static final int _Nc_length = CipherUtil.PARA_LENGTH;

		// builder
		public static final Builder builder;
		static {
			try {
				// Same builder setup as C2S, keyed on this class.
				builder = new SessionMessage.Builder(C2SWithToken.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

        // deallocator
        @Override
        protected void deallocate() {
        }

		// getter
        public byte[] getTK() {
            return TK;
        }
        public byte[] get_Nc() {
            return _Nc;
        }
		// setter
        public void setTK(byte[] TK) {
            // Both setters store the result of chkLen against their own length constant.
            this.TK = chkLen(TK, TK_length);
        }
        public void set_Nc(byte[] _Nc) {
            this._Nc = chkLen(_Nc, _Nc_length);
        }

		// get builder
		public Builder getBuilder() {
			return builder;
		}
	}
	// s->c: Rc, _Ns
	public static class S2C
	extends SessionMessage {
		/**
		 * Server reply fields; both are PARA_LENGTH bytes.
		 */
		private byte[] Rc;
		private byte[] _Ns;
        public static final int Rc_length = CipherUtil.PARA_LENGTH;
        public static final int _Ns_length = CipherUtil.PARA_LENGTH;

		// builder
		public static final Builder builder;
		static {
			try {
				builder = new SessionMessage.Builder(S2C.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

        // deallocator
        @Override
        protected void deallocate() {
        }

		// getter
        public byte[] getRc() {
            return Rc;
        }
        public byte[] get_Ns() {
            return _Ns;
        }
        // setter
        public void setRc(byte[] Rc) {
            // Setters store the result of chkLen, as in the client messages.
            this.Rc = chkLen(Rc, Rc_length);
        }
        public void set_Ns(byte[] _Ns) {
            this._Ns = chkLen(_Ns, _Ns_length);
        }

		// get builder
		public Builder getBuilder() {
			return builder;
		}
	}
	// c->s: Rs
	public static class C2S2
	extends SessionMessage {
		/**
		 * The client's final value, sent after Postcalculate succeeds.
		 */
		private byte[] Rs;
        public static final int Rs_length = CipherUtil.PARA_LENGTH;

		// builder
		public static final Builder builder;
		static {
			try {
				builder = new SessionMessage.Builder(C2S2.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

        // deallocator
        @Override
        protected void deallocate() {
        }

		// getter
        public byte[] getRs() {
            return Rs;
        }
        // setter
        public void setRs(byte[] Rs) {
            // Stored through chkLen with Rs_length.
            this.Rs = chkLen(Rs, Rs_length);
        }

		// get builder
		public Builder getBuilder() {
			return builder;
		}
	}
	// s->c: none
	public static class S2C2
	extends SessionMessage {

		// builder
		public static final Builder builder;
		static {
			try {
				// S2C2 has no fields; the client treats its arrival alone as success.
				builder = new SessionMessage.Builder(S2C2.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

	    // deallocator
	    @Override
	    protected void deallocate() {
	    }

		// get builder
		public Builder getBuilder() {
			return builder;
		}
	}

    // all messages
    public static Collection<Message.Builder> builders = initRapidAuthenticationMessages();
	private static Collection<Message.Builder> initRapidAuthenticationMessages() {
        // The method assigns the field itself and returns the same set, so the initializer stores
        // that same HashSet again.
        builders = new HashSet<Message.Builder>();
        builders.add(RapidAuthenticationMessage.C2S.builder);
        builders.add(RapidAuthenticationMessage.C2SWithToken.builder);
        builders.add(RapidAuthenticationMessage.S2C.builder);
        builders.add(RapidAuthenticationMessage.C2S2.builder);
        builders.add(RapidAuthenticationMessage.S2C2.builder);
        return builders;
    }

}
