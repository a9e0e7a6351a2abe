/*
 * Exposes a SOAP operation that takes a visit filter and returns visit data as nested XML.
 * FilterRequest is the incoming root, with the same filter shape as the cash-in export. Each
 * visitResult groups lists of headers, stocks, assortment, planograms, shelf shares, price tags,
 * displays, quizzes and comments, plus a note. Results wraps the list of visits. exportVisit reads
 * the servlet request from the injected context and passes it to SOAPExchangeService, together
 * with the bound filter, both class types and the visit export route. It casts the result of run()
 * to Results.
 */
package uz.greenwhite.trade.tvt;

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

/**
 * In RPC style the filter arrives, and the reply leaves, as message parts that are both named
 * root.
 */
@WebService(targetNamespace = "http://tvt.trade.sample-vendor.example/visit/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class VisitExport {

    /**
     * Injected per endpoint by the JAX-WS runtime. Its message context is valid only while
     * exportVisit is running.
     */
    @Resource
    private WebServiceContext context;

    /**
     * Wraps a single code so that a list of codes maps to repeated filial_codes elements, each
     * holding one filial_code child.
     */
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
         * Each list entry becomes its own filial_codes element. For example, codes A and B arrive
         * as two filial_codes elements, not as one element holding both.
         */
        @XmlElement(name = "filial_codes")
        private ArrayList<FilialCodes> filialCodes;

        @XmlElement(name = "filial_code")
        private String filialCode;

        @XmlElement(name = "visit_id")
        private String visitId;

        @XmlElement(name = "external_id")
        private String externalId;

        /**
         * Visit date bounds are kept as Strings, so JAXB checks no date format when binding them.
         */
        @XmlElement(name = "begin_visit_date")
        private String beginVisitDate;

        @XmlElement(name = "end_visit_date")
        private String endVisitDate;

        @XmlElement(name = "begin_created_on")
        private String beginCreatedOn;

        @XmlElement(name = "end_created_on")
        private String endCreatedOn;

        @XmlElement(name = "begin_modified_on")
        private String beginModifiedOn;

        @XmlElement(name = "end_modified_on")
        private String endModifiedOn;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "stocks")
    public static class stocks {

        @XmlElement(name = "stock_product_code")
        private String stockProductCode;

        @XmlElement(name = "stock_quant")
        private String stockQuant;

        @XmlElement(name = "stock_expiry_date")
        private String stockExpiryDate;
        
        @XmlElement(name = "stock_card_code")
        private String stockCardCode;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "assortment")
    public static class assortment {

        @XmlElement(name = "assortment_product_code")
        private String assortmentProductCode;

        /**
         * Flags such as has_assortment are Strings, not booleans, so JAXB writes whatever text the
         * exchange service supplies without converting it.
         */
        @XmlElement(name = "has_assortment")
        private String hasAssortment;

        @XmlElement(name = "assortment_product_quant")
        private String assortmentProductQuant;

        @XmlElement(name = "assortment_unavail_reason_name")
        private String assortmentUnavailReasonName;

    }

    /**
     * Per-product line of one planogram. It is nested inside planogram rather than placed directly
     * in visitResult.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "planogram_products")
    public static class planogramProduct {

        @XmlElement(name = "planogram_product_code")
        private String planogramProductCode;

        @XmlElement(name = "planogram_product_plan_quant")
        private String planogramProductPlanQuant;

        @XmlElement(name = "planogram_product_fact_quant")
        private String planogramProductFactQuant;

        @XmlElement(name = "planogram_match")
        private String planogramMatch;

        @XmlElement(name = "planogram_not_match_reason_name")
        private String planogramNotMatchReasonName;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "planograms")
    public static class planogram {

        @XmlElement(name = "planogram_name")
        private String planogramName;

        @XmlElement(name = "planogram_plan_quant")
        private String planogramPlanQuant;

        @XmlElement(name = "planogram_plan_sku")
        private String planogramPlanSku;

        @XmlElement(name = "planogram_fact_quant")
        private String planogramFactQuant;

        @XmlElement(name = "planogram_fact_sku")
        private String planogramFactSku;

        @XmlElement(name = "planogram_has_photo")
        private String planogramHasPhoto;

        /**
         * Each planogram carries its own product list, so the output nests two levels deep: visit,
         * then planograms, then planogram_products.
         */
        @XmlElement(name = "planogram_products")
        private ArrayList<planogramProduct> planogramProducts;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "own_shelf_shares")
    public static class ownShelfShares {

        @XmlElement(name = "own_shelf_share_product_code")
        private String ownShelfShareProductCode;

        @XmlElement(name = "own_shelf_share_product_quant")
        private String ownShelfShareProductQuant;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "competitor_inventories")
    public static class competitorInventory {

        @XmlElement(name = "competitor_inventory_product_code")
        private String competitorInventoryProductCode;

        @XmlElement(name = "competitor_inventory_product_quant")
        private String competitorInventoryProductQuant;

    }

    /**
     * Groups own and competitor counts. A visit can hold several shelf_shares elements, each with
     * its own two lists.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "shelf_share")
    public static class shelfShare {

        @XmlElement(name = "own_shelf_shares")
        private ArrayList<ownShelfShares> ownShelfShares;

        @XmlElement(name = "competitor_inventories")
        private ArrayList<competitorInventory> competitorInventories;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "price_tags")
    public static class priceTag {

        @XmlElement(name = "price_tag_product_code")
        private String priceTagProductCode;

        @XmlElement(name = "has_price_tag")
        private String hasPriceTag;

        /**
         * price is text like the other values, so the binding imposes no numeric format or decimal
         * separator.
         */
        @XmlElement(name = "price")
        private String price;

        @XmlElement(name = "no_price_tag_reason_name")
        private String noPriceTagReasonName;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "displays")
    public static class display {

        @XmlElement(name = "display_name")
        private String displayName;

        @XmlElement(name = "has_display")
        private String hasDisplay;

        @XmlElement(name = "no_display_reason_name")
        private String noDisplayReasonName;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "quiz_sets")
    public static class quizSet {

        @XmlElement(name = "quiz_name")
        private String quizName;

        @XmlElement(name = "answer")
        private String answer;

        @XmlElement(name = "has_quiz_photo")
        private String hasQuizPhoto;

    }

    /**
     * Only wraps a list of quiz sets, which gives the nesting quizzes, then quiz_sets, then
     * quiz_name and answer.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "quizzes")
    public static class quiz {

        @XmlElement(name = "quiz_sets")
        private ArrayList<quizSet> quizSets;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "comments")
    public static class comment {

        @XmlElement(name = "comment_name")
        private String commentName;

        @XmlElement(name = "comment_created_by_name")
        private String commentCreatedByName;

    }

    /**
     * Header fields of one visit. visitResult holds these as a list, so one visit element can
     * carry several visit_headers entries.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "visit_headers")
    public static class visitHeader {

        @XmlElement(name = "filial_code")
        private String filialCode;

        @XmlElement(name = "visit_id")
        private String visitId;

        @XmlElement(name = "visit_date")
        private String visitDate;
        
        @XmlElement(name = "visit_start_time")
        private String visitStartTime;
        
        @XmlElement(name = "visit_end_time")
        private String visitEndTime;
        
        @XmlElement(name = "person_code")
        private String personCode;
        
        @XmlElement(name = "room_id")
        private String roomId;
        
        @XmlElement(name = "room_code")
        private String roomCode;
        
        @XmlElement(name = "sales_manager_code")
        private String salesManagerCode;
        
        /**
         * Locations are single Strings. Any coordinate format is set by the producer and not
         * checked here.
         */
        @XmlElement(name = "visit_start_location")
        private String visitStartLocation;
        
        @XmlElement(name = "visit_end_location")
        private String visitEndLocation;
        
        @XmlElement(name = "is_planned")
        private String isPlanned;

    }

    /**
     * One visit element. A child list that is null, or present but empty, emits no elements at
     * all, so a consumer cannot tell the two cases apart.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "visit")
    public static class visitResult {

        @XmlElement(name = "visit_headers")
        private ArrayList<visitHeader> visitHeaders;

        @XmlElement(name = "stocks")
        private ArrayList<stocks> stocks;
        
        @XmlElement(name = "assortment")
        private ArrayList<assortment> assortment;
        
        @XmlElement(name = "planograms")
        private ArrayList<planogram> planograms;
        
        @XmlElement(name = "shelf_shares")
        private ArrayList<shelfShare> shelfShares;
        
        @XmlElement(name = "price_tags")
        private ArrayList<priceTag> priceTags;
        
        @XmlElement(name = "displays")
        private ArrayList<display> displays;
        
        @XmlElement(name = "quizzes")
        private ArrayList<quiz> quizzes;
        
        @XmlElement(name = "comments")
        private ArrayList<comment> comments;
        
        @XmlElement(name = "note")
        private String note;

    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results {

        /**
         * required=true only marks visit as mandatory in the generated schema. An empty list still
         * produces a reply with no visit elements.
         */
        @XmlElement(name = "visit", required = true)
        protected ArrayList<visitResult> visits;
    }

    @WebMethod(operationName = "exportVisit")
    @WebResult(name = "root")
    public Results exportVisit(@WebParam(name = "root") FilterRequest request) {

        // The HTTP request behind this SOAP call is read from the per-call message context and
        // passed on to the exchange service.
        HttpServletRequest httpRequest = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);

        // The two class arguments name the request and reply types, and the string selects the
        // visit export route. The result of run() is cast to Results, so a non-null value of
        // another class throws ClassCastException.
        return (Results) new SOAPExchangeService(httpRequest, request,
                FilterRequest.class, Results.class,
                "/trade/txs/tvt/visit$export").run();
    }

}
