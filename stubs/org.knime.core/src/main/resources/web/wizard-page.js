/*
 * Stand-in for the desktop analytics platform's web resources of wizard pages: renders a page as the executor's
 * IWebResourceManager.getCurrentPage returns it (node id -> {label, value}) into a DOM element.
 */
function renderWizardPage(element, pageJson) {
    var page = JSON.parse(pageJson);
    for (var id in page) {
        var div = document.createElement('div');
        div.setAttribute('data-node', id);
        div.textContent = page[id].label + ': ' + (page[id].value === null ? '' : page[id].value);
        element.appendChild(div);
    }
}
