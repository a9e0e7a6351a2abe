/*
 * Exposes a SOAP operation that accepts a batch of cash-in records and reports outcomes as two
 * lists of code/message pairs, successes and errors. CashinRequest wraps the list of Cashin
 * entries as the incoming root. importCashin reads the servlet request from the injected context
 * and passes it to SOAPExchangeService, together with the bound batch, both class types and the
 * import route string. It casts the result of run() to Results.
 */
package uz.greenwhite.trade.tcs;

import java.util.ArrayList;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import uz.greenwhite.biruni.service.SOAPExchangeService;

@WebService(targetNamespace = "http://tcs.trade.sample-vendor.example/cashin/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class CashinImport {

    /**
     * Filled by the JAX-WS runtime and only usable during a web method call, so it is read inside
     * importCashin on each request.
     */
    @Resource
    private WebServiceContext context;

    /**
     * One incoming record. The required=true flags mark elements mandatory in the generated
     * schema, but JAXB unmarshalling does not reject a record that lacks them unless schema
     * validation is enabled. Such fields can therefore still arrive as null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "cashin")
    public static class Cashin {

        @XmlElement(name = "filial_code")
        private String filialCode;

        @XmlElement(name = "external_id")
        private String externalId;

        @XmlElement(name = "cashin_id")
        private String cashinId;

        @XmlElement(name = "cashin_time", required = true)
        private String cashinTime;

        @XmlElement(name = "cashin_date", required = true)
        private String cashinDate;

        @XmlElement(name = "cashin_number")
        private String cashinNumber;

        @XmlElement(name = "room_code", required = true)
        private String roomCode;

        @XmlElement(name = "robot_code", required = true)
        private String robotCode;

        @XmlElement(name = "robot_person_code", required = true)
        private String robotPersonCode;

        @XmlElement(name = "bill_collector_robot_code")
        private String billCollectorRobotCode;

        @XmlElement(name = "bill_collector_code")
        private String billCollectorCode;

        @XmlElement(name = "client_code", required = true)
        private String clientCode;

        @XmlElement(name = "subfilial_code")
        private String subfilialCode;

        @XmlElement(name = "contract_code")
        private String contractCode;

        @XmlElement(name = "payment_type_code")
        private String paymentTypeCode;

        @XmlElement(name = "currency_code", required = true)
        private String currencyCode;

        @XmlElement(name = "cashbox_code")
        private String cashboxCode;

        @XmlElement(name = "bank_account_code")
        private String bankAccountCode;

        /**
         * amount and posted are text, so a value such as 12.50 or any other string passes through
         * the binding unchanged.
         */
        @XmlElement(name = "amount", required = true)
        private String amount;

        @XmlElement(name = "posted", required = true)
        private String posted;

        @XmlElement(name = "bank_trans_number")
        private String bankTransNumber;

        @XmlElement(name = "bank_trans_date")
        private String bankTransDate;

        @XmlElement(name = "purpose")
        private String purpose;

        @XmlElement(name = "note")
        private String note;

    }

    @XmlRootElement(name = "root")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "cashin_request")
    public static class CashinRequest {

        /**
         * JAXB fills this list from repeated cashin elements directly under root, with no wrapper
         * element. A request with no cashin elements leaves no entries here.
         */
        @XmlElement(name = "cashin", required = true)
        protected ArrayList<Cashin> cashins;

    }

    /**
     * Outcome entry with a mandatory code and an optional message. The same shape serves both the
     * successes list and the errors list.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CashinResult {

        @XmlElement(name = "code", required = true)
        protected String code;

        @XmlElement(name = "message")
        protected String message;
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results {

        /**
         * This field is public, unlike the other binding fields. With field access the modifier
         * does not change what is marshalled.
         */
        @XmlElement(name = "successes")
        public ArrayList<CashinResult> successes;

        @XmlElement(name = "errors")
        public ArrayList<CashinResult> errors;

    }

    @WebMethod(operationName = "importCashin")
    @WebResult(name = "root")
    public Results importCashin(@WebParam(name = "root") CashinRequest request) {

        HttpServletRequest httpRequest = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);

        // The bound batch and its class go to the exchange service with the import route. The
        // result of run() must be a Results instance, or the cast fails.
        return (Results) new SOAPExchangeService(httpRequest, request,
                CashinRequest.class, Results.class,
                "/trade/txs/tcs/cashin$import").run();
    }

}
