/*
 * Maps a demo scenario name to a fixed set of login credentials held in an in-memory table, found
 * by exact name match, and yields null when the name is null or matches no entry.
 */
package com.galvovio.navmobile.demo

object DemoScenarioManager
{
    // Every entry in the table below uses this one value, so all scenarios share the same
    // password.
    private var defaultDemoPassword : String = "<DEMO_PASSWORD>"

    //name - scenario name
    //userName - login
    //password - password
    //reportKey - reportKey
    private val demoScenarioCredentials: Array<DemoScenarioCredentials> = arrayOf (
        DemoScenarioCredentials("fieldsales","sla-mobile-demo",defaultDemoPassword,  "DEMO01"),
        DemoScenarioCredentials("surveys","sla-mobile-demo",defaultDemoPassword, "DEMO01"),
        DemoScenarioCredentials("approvals","appr-mobile-demo",defaultDemoPassword,"DEMO01"),
        DemoScenarioCredentials("warehouse","wha-mobile-demo",defaultDemoPassword,"DEMO01"),
        DemoScenarioCredentials("payment","sla-mobile-demo",defaultDemoPassword,"DEMO01")
    )

    @JvmStatic
    fun getDemoScenarioLoginCredentials(scenarioName: String?) : DemoScenarioCredentials?
    {
        // A null name returns null without searching the table.
        if (scenarioName == null)
            return null

        // Matching is case-sensitive and the first entry wins, so an unknown name such as
        // "inventory" yields null.
        return demoScenarioCredentials.firstOrNull{ it.name == scenarioName}
    }
}
