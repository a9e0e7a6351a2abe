/*
 * Exposes a SOAP operation that takes a cash-in filter and returns matching cash-in records as
 * XML. FilterRequest is the incoming root, CashinResult is one returned record, and Results wraps
 * the list of records. exportCashin reads the servlet request from the injected context and passes
 * it to SOAPExchangeService, together with the bound filter, both class types and a route string.
 * It then casts the result of run() back to Results.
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
public class CashinExport {

    /**
     * Injected by the JAX-WS runtime. Its message context is only valid while a web method call is
     * running, which is why it is read inside exportCashin.
     */
    @Resource
    private WebServiceContext context;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "filial_code")
    public static class FilialCodes {

        @XmlElement(name = "filial_code")
        private String filialCode;

    }

    @XmlRootElement(name = "root")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FilterRequest {

        /**
         * Each list item becomes its own filial_codes element rather than a child of one wrapper.
         * For example, codes A and B arrive as two filial_codes elements, each holding one
         * filial_code child.
         */
        @XmlElement(name = "filial_codes")
        private ArrayList<FilialCodes> filialCodes;

        @XmlElement(name = "filial_code")
        private String filialCode;

        @XmlElement(name = "cashin_id")
        private String cashinId;

        @XmlElement(name = "external_id")
        private String externalId;

        /**
         * Date bounds are plain Strings, so JAXB accepts any text here and no date format is
         * checked during binding.
         */
        @XmlElement(name = "begin_cashin_date")
        private String beginCashinDate;

        @XmlElement(name = "end_cashin_date")
        private String endCashinDate;

        @XmlElement(name = "begin_created_on")
        private String beginCreatedOn;

        @XmlElement(name = "end_created_on")
        private String endCreatedOn;

        @XmlElement(name = "begin_modified_on")
        private String beginModifiedOn;

        @XmlElement(name = "end_modified_on")
        private String endModifiedOn;

    }

    /**
     * Every value in an exported row, amount and posted included, is a String. The format of
     * numbers and flags is therefore set by whatever fills the object, not by the binding.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "inventory_result")
    public static class CashinResult {

        @XmlElement(name = "filial_code")
        private String filialCode;

        @XmlElement(name = "external_id")
        private String externalId;

        @XmlElement(name = "cashin_id")
        private String cashinId;

        @XmlElement(name = "cashin_time")
        private String cashinTime;

        @XmlElement(name = "cashin_date")
        private String cashinDate;

        @XmlElement(name = "cashin_number")
        private String cashinNumber;

        @XmlElement(name = "room_code")
        private String roomCode;

        @XmlElement(name = "robot_code")
        private String robotCode;

        @XmlElement(name = "robot_person_code")
        private String robotPersonCode;

        @XmlElement(name = "bill_collector_robot_code")
        private String billCollectorRobotCode;

        @XmlElement(name = "bill_collector_code")
        private String billCollectorCode;

        @XmlElement(name = "client_code")
        private String clientCode;

        @XmlElement(name = "subfilial_code")
        private String subfilialCode;

        @XmlElement(name = "contract_code")
        private String contractCode;

        @XmlElement(name = "payment_type_code")
        private String paymentTypeCode;

        @XmlElement(name = "currency_code")
        private String currencyCode;

        @XmlElement(name = "cashbox_code")
        private String cashboxCode;

        @XmlElement(name = "bank_account_code")
        private String bankAccountCode;

        @XmlElement(name = "amount")
        private String amount;

        @XmlElement(name = "posted")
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

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results {

        /**
         * required=true marks cashin as mandatory in the generated schema. It does not change what
         * JAXB writes: a null or empty list simply produces no cashin elements.
         */
        @XmlElement(name = "cashin", required = true)
        protected ArrayList<CashinResult> cashins;
    }

    @WebMethod(operationName = "exportCashin")
    @WebResult(name = "root")
    public Results exportCashin(@WebParam(name = "root") FilterRequest request) {

        // The underlying HTTP request is taken from the per-call message context so it can be
        // handed to the exchange service along with the bound body.
        HttpServletRequest httpRequest = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);

        // The two class arguments name the request and reply types, and the string selects the
        // server-side route. The result of run() is cast to Results, so a non-null value of any
        // other class throws ClassCastException.
        return (Results) new SOAPExchangeService(httpRequest, request,
                FilterRequest.class, Results.class,
                "/trade/txs/tcs/cashin$export").run();
    }

}
