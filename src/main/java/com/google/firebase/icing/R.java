package com.google.firebase.icing;

public final class R {
    private R() {}

    public static final class attr {
        public static final int allowShortcuts = 2130903085;
        public static final int contentProviderUri = 2130903379;
        public static final int corpusId = 2130903396;
        public static final int corpusVersion = 2130903397;
        public static final int defaultIntentAction = 2130903424;
        public static final int defaultIntentActivity = 2130903425;
        public static final int defaultIntentData = 2130903426;
        public static final int documentMaxAgeSecs = 2130903446;
        public static final int featureType = 2130903531;
        public static final int indexPrefixes = 2130903629;
        public static final int inputEnabled = 2130903636;
        public static final int noIndex = 2130903921;
        public static final int paramName = 2130903946;
        public static final int paramValue = 2130903947;
        public static final int perAccountTemplate = 2130903955;
        public static final int schemaOrgProperty = 2130904006;
        public static final int schemaOrgType = 2130904007;
        public static final int searchEnabled = 2130904012;
        public static final int searchLabel = 2130904015;
        public static final int sectionContent = 2130904018;
        public static final int sectionFormat = 2130904019;
        public static final int sectionId = 2130904020;
        public static final int sectionType = 2130904021;
        public static final int sectionWeight = 2130904022;
        public static final int semanticallySearchable = 2130904028;
        public static final int settingsDescription = 2130904030;
        public static final int sourceClass = 2130904067;
        public static final int subsectionSeparator = 2130904108;
        public static final int toAddressesSection = 2130904261;
        public static final int trimmable = 2130904296;
        public static final int userInputSection = 2130904311;
        public static final int userInputTag = 2130904312;
        public static final int userInputValue = 2130904313;

        private attr() {}
    }

    public static final class id {
        public static final int contact = 2131230880;
        public static final int date = 2131230895;
        public static final int demote_common_words = 2131230902;
        public static final int demote_rfc822_hostnames = 2131230903;
        public static final int email = 2131230943;
        public static final int html = 2131230984;
        public static final int icon_uri = 2131230989;
        public static final int index_entity_types = 2131230998;
        public static final int instant_message = 2131231000;
        public static final int intent_action = 2131231001;
        public static final int intent_activity = 2131231002;
        public static final int intent_data = 2131231003;
        public static final int intent_data_id = 2131231004;
        public static final int intent_extra_data = 2131231005;
        public static final int large_icon_uri = 2131231017;
        public static final int match_global_nicknames = 2131231034;
        public static final int omnibox_title_section = 2131231113;
        public static final int omnibox_url_section = 2131231114;
        public static final int plain = 2131231146;
        public static final int rfc822 = 2131231159;
        public static final int text1 = 2131231259;
        public static final int text2 = 2131231260;
        public static final int thing_proto = 2131231275;
        public static final int url = 2131231312;

        private id() {}
    }

    public static final class styleable {
        public static final int Corpus_contentProviderUri = 0;
        public static final int Corpus_corpusId = 1;
        public static final int Corpus_corpusVersion = 2;
        public static final int Corpus_documentMaxAgeSecs = 3;
        public static final int Corpus_perAccountTemplate = 4;
        public static final int Corpus_schemaOrgType = 5;
        public static final int Corpus_semanticallySearchable = 6;
        public static final int Corpus_trimmable = 7;
        public static final int FeatureParam_paramName = 0;
        public static final int FeatureParam_paramValue = 1;
        public static final int GlobalSearchCorpus_allowShortcuts = 0;
        public static final int GlobalSearchSection_sectionContent = 0;
        public static final int GlobalSearchSection_sectionType = 1;
        public static final int GlobalSearch_defaultIntentAction = 0;
        public static final int GlobalSearch_defaultIntentActivity = 1;
        public static final int GlobalSearch_defaultIntentData = 2;
        public static final int GlobalSearch_searchEnabled = 3;
        public static final int GlobalSearch_searchLabel = 4;
        public static final int GlobalSearch_settingsDescription = 5;
        public static final int IMECorpus_inputEnabled = 0;
        public static final int IMECorpus_sourceClass = 1;
        public static final int IMECorpus_toAddressesSection = 2;
        public static final int IMECorpus_userInputSection = 3;
        public static final int IMECorpus_userInputTag = 4;
        public static final int IMECorpus_userInputValue = 5;
        public static final int SectionFeature_featureType = 0;
        public static final int Section_indexPrefixes = 0;
        public static final int Section_noIndex = 1;
        public static final int Section_schemaOrgProperty = 2;
        public static final int Section_sectionFormat = 3;
        public static final int Section_sectionId = 4;
        public static final int Section_sectionWeight = 5;
        public static final int Section_subsectionSeparator = 6;
        public static final int[] AppDataSearch = new int[0];
        public static final int[] Corpus = {2130903379, 2130903396, 2130903397, 2130903446, 2130903955, 2130904007,
                2130904028, 2130904296};
        public static final int[] FeatureParam = {2130903946, 2130903947};
        public static final int[] GlobalSearch = {2130903424, 2130903425, 2130903426, 2130904012, 2130904015,
                2130904030};
        public static final int[] GlobalSearchCorpus = {2130903085};
        public static final int[] GlobalSearchSection = {2130904018, 2130904021};
        public static final int[] IMECorpus = {2130903636, 2130904067, 2130904261, 2130904311, 2130904312, 2130904313};
        public static final int[] Section = {2130903629, 2130903921, 2130904006, 2130904019, 2130904020, 2130904022,
                2130904108};
        public static final int[] SectionFeature = {2130903531};

        private styleable() {}
    }
}
