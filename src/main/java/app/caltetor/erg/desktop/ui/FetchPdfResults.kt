/*
 * Fetches the given race's results from the API as a PDF download.
 */
package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.api.Download
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.erg.RegattaRace

suspend fun fetchPdfResults(api: RegattaApi, race: RegattaRace): Download = api.resultsPdf(race.id)
