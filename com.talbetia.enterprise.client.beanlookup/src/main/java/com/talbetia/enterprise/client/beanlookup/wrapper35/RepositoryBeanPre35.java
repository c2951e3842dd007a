/*
 * Adapts an older repository bean, whose calls return plain values, booleans or throw, to the
 * request/response interface that carries success flags and server messages. Each method unpacks
 * the request, calls the wrapped bean, and turns the outcome into a response: normal return means
 * success, and any caught Throwable becomes a failed response. For mkDir, delete and move, a false
 * return also counts as failure and gets a fixed message, because the bean supplies no reason. The
 * two repository content calls are passed straight through with no try block, so their exceptions
 * reach the caller. The only state is the wrapped bean, set once in the constructor.
 */
package com.talbetia.enterprise.client.beanlookup.wrapper35;

import com.talbetia.enterprise.client.api.RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.RepositoryContent;
import com.talbetia.enterprise.client.api.RepositoryContentRequest;
import com.talbetia.enterprise.client.api.repositorybean.CopyRequest;
import com.talbetia.enterprise.client.api.repositorybean.CredentialsRequest;
import com.talbetia.enterprise.client.api.repositorybean.CredentialsResponse;
import com.talbetia.enterprise.client.api.repositorybean.DeleteRequest;
import com.talbetia.enterprise.client.api.repositorybean.ICopyResponse;
import com.talbetia.enterprise.client.api.repositorybean.ICredentialsResponse;
import com.talbetia.enterprise.client.api.repositorybean.IDeleteReponse;
import com.talbetia.enterprise.client.api.repositorybean.IMetaInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMkDirResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMoveResponse;
import com.talbetia.enterprise.client.api.repositorybean.IServerInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.MkDirRequest;
import com.talbetia.enterprise.client.api.repositorybean.MoveRequest;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoResponse;
import com.talbetia.enterprise.client.beanlookup.ServerContext;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.util.HashMap;

/**
 * Wrapper around a {@link RepositoryBeanRemote}.
 */
public class RepositoryBeanPre35 implements Server2RepositoryBeanRemote {

    /**
     * Every method delegates to this bean; it is final and assigned only by the constructor.
     */
    private final RepositoryBeanRemote m_oldBean;

    /**
     * 
     * @param currentBean {@link RepositoryBeanRemote} to use
     */
    public RepositoryBeanPre35(final RepositoryBeanRemote currentBean) {
        m_oldBean = currentBean;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IServerInfoResponse getServerInfo(final ServerInfoRequest request) {

        // Built outside the try, so a failure while reading the request is not caught here; both
        // branches then fill in and return this same object tagged with the client's protocol
        // version.
        ServerInfoResponse response =
                new ServerInfoResponse(request.getClientProtocolVersion());

        try {
            String info = m_oldBean.getServerInfo();
            response.setSuccess(true);
            response.setInfo(info);
            return response;
        } catch (Throwable t) {
            Server2Message serverMessage = new Server2Message();
            // The message text is whatever ServerContext.getCauseMessage derives from the
            // throwable.
            serverMessage.setMessage(ServerContext.getCauseMessage(t));
            response.setServerMessage(serverMessage);
            response.setSuccess(false);
            return response;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IMkDirResponse mkDir(final MkDirRequest request) {
        try {
            // The wrapped bean reports the outcome only as a boolean, so true maps to
            // SuccessResult.
            if (m_oldBean.mkDir(request.getName(), request.getPermissions())) {
                return new SuccessResult();
            }
            // A false return carries no reason, so the message only names the group; for name "a"
            // it reads "Unable to create the new workflow group 'a'. (No details available.)".
            return new FailureResult("Unable to create the new workflow group '" + request.getName() + "'. (No details available.)");
        } catch (Throwable t) {
            // Exceptions, unlike a false return, give a FailureResult built from the throwable
            // itself.
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IDeleteReponse delete(final DeleteRequest request) {
        try {
            if (m_oldBean.delete(request.getName())) {
                return new SuccessResult();
            }
            // Same boolean-to-result mapping as mkDir, with the item name in the message.
            return new FailureResult("Unable to delete '" + request.getName() + "'. (No details available.)");
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IMoveResponse move(final MoveRequest request) {
        try {
            if (m_oldBean.move(request.getSource(), request.getDestination())) {
                return new SuccessResult();
            }
            // Both source and destination appear in the message because the boolean cannot say
            // which side failed.
            return new FailureResult("Unable to move '" + request.getSource() + "' to '"
                    + request.getDestination() + "'. (No details available.)");
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ICopyResponse copy(final CopyRequest request) {
        try {
            // copy's outcome is judged only by whether it throws; no return value is checked, so
            // reaching the next line means success.
            m_oldBean.copy(request.getSource(), request.getTarget(), request.getOverwrite(), request.getSkipNotReadables());
            return new SuccessResult();
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IMetaInfoResponse getMetaData(final MetaInfoRequest request) {
        try {
            // Fetched before any response exists, so on an exception the catch block must build
            // its own response.
            ServerItemMetaData metaData = m_oldBean.getMetaData(request.getFlowName());

            MetaInfoResponse response = new MetaInfoResponse(request.getClientProtocolVersion());
            response.setSuccess(true);
            response.setMetaData(metaData);
            return response;
        } catch (Throwable t) {
            // A new response is built here; the success branch's object is never reached when the
            // call throws.
            MetaInfoResponse response = new MetaInfoResponse(request.getClientProtocolVersion());
            Server2Message serverMessage = new Server2Message();
            serverMessage.setMessage(ServerContext.getCauseMessage(t));
            response.setSuccess(false);
            response.setServerMessage(serverMessage);
            return response;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryContent getRepositoryContent(final RepositoryContentRequest request) {
        // Request passed through unchanged and no exception is caught, unlike the wrapped calls
        // above.
        return m_oldBean.getRepositoryContent(request);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryContent getNewRepositoryContent(final RepositoryContentRequest request) {
        // Same pass-through as getRepositoryContent, calling the bean's newer content method.
        return m_oldBean.getNewRepositoryContent(request);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ICredentialsResponse getCredentials(final CredentialsRequest request) {
        try {
            // The map the bean returns for the flow name goes into the response as it is.
            HashMap<String, WorkflowCredentials> cred =
                    m_oldBean.getCredentials(request.getFlowName());

            CredentialsResponse response = new CredentialsResponse(request.getClientProtocolVersion());
            response.setSuccess(true);
            response.setWorkflowCredentials(cred);
            return response;

        } catch (Throwable t) {
            // Failure path mirrors getMetaData: fresh response, success false, message from the
            // throwable.
            CredentialsResponse response = new CredentialsResponse(request.getClientProtocolVersion());
            Server2Message serverMessage = new Server2Message();
            serverMessage.setMessage(ServerContext.getCauseMessage(t));
            response.setSuccess(false);
            response.setServerMessage(serverMessage);
            return response;
        }
    }
}
